/*
 * Lists catalogue items from the default Realm, sorted descending on the featured field, in a
 * swipe-to-refresh ListView. A pull to refresh, or an empty result when the adapter is built,
 * calls CatalogueItem.reloadCatalogue and shows a loading dialog. A Realm change listener on the
 * live results redraws the list, stops the spinner and closes that dialog. Each row can expand its
 * description, download and save a pass from the item's pass URL, or ask the hosting
 * CatalogueActivity to show the item's details. The adapter opens its Realm in its constructor and
 * closes it in release, which onDestroy calls.
 */
package app.catalogue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.elsania.wallet.AppWallet;
import com.elsania.wallet.R;
import com.elsania.wallet.UI.Catalogue.CatalogueActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import pass.CatalogueItem;
import pass.PassData;
import pass.PassEvent;
import pass.PassParser;
import util.PassUtils;
import util.ResultCallback;

public class CatalogueFragment extends Fragment {
    /**
     * Loading and import dialogs are tracked apart, so closing one never closes the other; null
     * means none is showing.
     */
    private ProgressDialog loadingDialog = null;
    private ProgressDialog importDialog = null;
    private SwipeRefreshLayout refreshLayout;
    private CatalogueFragment.CatalogueAdapter adapter;

    /**
     * Clears the field after dismissing, so a second call does nothing.
     */
    private void dismissImportDialog() {
        if (this.importDialog != null) {
            this.importDialog.dismiss();
            this.importDialog = null;
        }
    }

    private void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    public static CatalogueFragment newInstance() {
        return new CatalogueFragment();
    }

    /**
     * Replaces importDialog with the newly shown dialog.
     */
    private void showImportDialog(String message) {
        this.importDialog = PassUtils.showProgressDialog(getActivity(), message);
    }

    private void showLoadingDialog() {
        this.loadingDialog = PassUtils.showProgressDialog(getActivity(), getString(R.string.strCatalogueLoading));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =inflater.inflate(R.layout.activity_catalogue, container,false);

        ListView listView = (ListView)view.findViewById(R.id.catalogueListView);
        this.refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshLayout);
        // The spinner started by the swipe is stopped only in the results change listener, after
        // the reload has changed the stored items.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                CatalogueItem.reloadCatalogue();
                CatalogueFragment.this.showLoadingDialog();
            }
        });
        // Kept in a field so onDestroy can release its Realm and listeners.
        listView.setAdapter(this.adapter = new CatalogueFragment.CatalogueAdapter(this.getActivity()));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run without onCreateView having built the adapter, so the null check
        // avoids a crash.
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Owns a Realm instance and its live query results, so getCount and getItem always read the
     * current stored items and only need notifyDataSetChanged after a change.
     */
    private class CatalogueAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        Realm realm;
        RealmResults<CatalogueItem> results;

        CatalogueAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);

            // Opened on the thread that builds the adapter and held in realm, so release can close
            // the same instance later.
            Realm db = realm = Realm.getDefaultInstance();
            // findAll gives live results that update as the stored items change, keeping this
            // sort.
            this.results = db.where(CatalogueItem.class).sort("featured", Sort.DESCENDING).findAll();
            // Fires for each change to the stored items, including changes from swipe reloads and
            // the initial empty-list reload.
            this.results.addChangeListener(new RealmChangeListener<RealmResults<CatalogueItem>>() {
                @Override
                public void onChange(RealmResults<CatalogueItem> changed) {
                    CatalogueFragment.CatalogueAdapter.this.notifyDataSetChanged();
                    // Clears the swipe spinner whichever way the reload was started.
                    CatalogueFragment.this.refreshLayout.setRefreshing(false);

                    // Any exception from dismissing is ignored; the list has already been told to
                    // redraw by this point.
                    try {
                        CatalogueFragment.this.dismissLoadingDialog();
                    } catch(Exception e) {
                    }

                }
            });
            // An empty result on first build loads the catalogue once without waiting for a swipe.
            // The work goes through postOnUi with no delay, so it runs after the current
            // constructor call has returned.
            if (this.results.size() == 0) {
                PassUtils.postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        CatalogueItem.reloadCatalogue();
                        CatalogueFragment.this.showLoadingDialog();
                    }
                }, 0L);
            }

        }

        /**
         * Called for every getView, including on recycled rows, so each view setting is made on
         * both branches to overwrite what an earlier item left. Listeners are set again each time
         * so they capture this row's item.
         */
        private void bindView(final CatalogueItem item, final CatalogueFragment.CatalogueAdapter.ViewHolder holder) {
            holder.logo.setImageURI(item.getLogoUrl());
            TextView titleView = holder.titleLabel;
            String s = String.valueOf(item.getTitle());
            titleView.setText(s);
            holder.descriptionView.setText(String.valueOf(item.getLongDescription()));
            // Any language code other than "ru" gets the English badge. languageCode must not be
            // null, or equals throws.
            if (AppWallet.languageCode.equals("ru")) {
                holder.installButton.setImageResource(R.drawable.add_to_wallet_ru);
            } else {
                holder.installButton.setImageResource(R.drawable.add_to_wallet_en);
            }

            // Expansion state lives only in the row's views, so the icon is read back from
            // detailsLayout rather than from the item.
            holder.openDetailsButton.setImageResource(holder.detailsLayout.getVisibility() == View.VISIBLE ? R.drawable.ic_close_button : R.drawable.ic_open_button);
            holder.openDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips between VISIBLE and GONE only; INVISIBLE is never set here.
                    holder.detailsLayout.setVisibility(holder.detailsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // The show-more button copies the new visibility, so it appears only while the
                    // details are expanded.
                    holder.showMoreButton.setVisibility(holder.detailsLayout.getVisibility());
                    holder.openDetailsButton.setImageResource(holder.detailsLayout.getVisibility() == View.VISIBLE ? R.drawable.ic_close_button : R.drawable.ic_open_button);
                }
            });
            holder.installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is shown before the download starts and is closed on each of
                    // the paths below.
                    CatalogueFragment.this.showImportDialog(CatalogueFragment.this.getString(R.string.strPassLoadingProcess));
                    // A new parser per tap; the callback reads savedPass and info from this same
                    // instance after parseAndSave.
                    final PassParser parser = new PassParser();
                    final String url = item.getPassUrl();
                    parser.downloadFile(url, new ResultCallback<String>() {
                        @Override
                        public void onResult(String result) {
                            // A null download result skips parsing and only closes the import
                            // dialog.
                            if (result != null) {
                                parser.parseAndSave(result, false, true);
                                // A non-null savedPass means the content was parsed and stored;
                                // only then is an event recorded and a toast shown.
                                if (parser.savedPass != null) {
                                    PassData passData = parser.info;
                                    PassEvent.insertEventForPass(12, passData.passTypeIdentifier, passData.serialNumber);
                                    PassUtils.postOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            CatalogueFragment.this.dismissImportDialog();
                                            Activity activity = CatalogueFragment.this.getActivity();
                                            // The fragment may have been detached or its activity
                                            // closed while the download ran, so the toast needs a
                                            // live, unfinished activity.
                                            if (activity != null && !activity.isFinishing()) {
                                                Toast.makeText(activity, R.string.strImportComplete, Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }, 0L);
                                } else if (Patterns.WEB_URL.matcher(url.toLowerCase()).matches()) {
                                    // Reached when content came back but no pass was saved and the
                                    // lowercased URL matches Patterns.WEB_URL: the URL goes to an
                                    // ACTION_VIEW intent instead.
                                    CatalogueFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    CatalogueFragment.this.dismissImportDialog();
                                } else {
                                    // Nothing saved and no web URL: only the dialog is closed, and
                                    // no message is shown.
                                    PassUtils.postOnUi(CatalogueFragment.this::dismissImportDialog, 0L);
                                }
                            } else {
                                // Download gave no content.
                                PassUtils.postOnUi(CatalogueFragment.this::dismissImportDialog, 0L);
                            }

                        }
                    });
                }
            });
            // Casts the host activity, so this fragment must be hosted by a CatalogueActivity or
            // the tap throws ClassCastException.
            holder.showMoreButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CatalogueActivity)CatalogueFragment.this.getActivity()).showItemDetails(item);
                }
            });
            // Both branches set label visibility and background, so a recycled row never keeps the
            // featured look of an earlier item.
            if (item.isFeatured()) {
                holder.featuredContainer.setVisibility(View.VISIBLE);
                holder.itemContainer.setBackgroundResource(R.drawable.featured_box);
            } else {
                holder.featuredContainer.setVisibility(View.GONE);
                holder.itemContainer.setBackground(null);
            }

        }

        /**
         * Removes the listeners before closing the Realm, so no change callback reaches a closed
         * instance; the isClosed check makes a second call harmless.
         */
        public void release() {
            if (this.results != null) {
                this.results.removeAllChangeListeners();
                PassUtils.logEvent("CATFragment", "change listeners removed");
            }

            if (!this.realm.isClosed()) {
                this.realm.close();
                PassUtils.logEvent("CATFragment", "realm closed");
            }

        }

        /**
         * Indexes the live results, so position must be below the current getCount.
         */
        @Override
        public CatalogueItem getItem(int position) {
            return (CatalogueItem)this.results.get(position);
        }

        @Override
        public int getCount() {
            return this.results.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so ids do not stay with an item when the list changes.
            return (long)position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get a ViewHolder tag; recycled rows reuse theirs, so
            // findViewById runs once per row view.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.catalogue_item, parent, false);
                convertView.setTag(new CatalogueFragment.CatalogueAdapter.ViewHolder(convertView));
            }

            CatalogueFragment.CatalogueAdapter.ViewHolder holder = (CatalogueFragment.CatalogueAdapter.ViewHolder)convertView.getTag();
            CatalogueItem item = this.getItem(position);
            this.bindView(item, holder);
            return convertView;
        }

        /**
         * Caches the row's child views, looked up once in the constructor and read by bindView on
         * every bind.
         */
        class ViewHolder {
            private final SimpleDraweeView logo;
            private final TextView titleLabel;
            private final ImageButton openDetailsButton;
            private final LinearLayout detailsLayout;
            private final LinearLayout itemContainer;
            private final LinearLayout featuredContainer;
            private final TextView descriptionView;
            private final ImageButton installButton;
            private final ImageButton showMoreButton;

            ViewHolder(View view) {
                this.logo = (SimpleDraweeView)view.findViewById(R.id.itemLogo);
                this.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
                this.openDetailsButton = (ImageButton)view.findViewById(R.id.openDetailsButton);
                this.detailsLayout = (LinearLayout)view.findViewById(R.id.detailsLayout);
                this.itemContainer = (LinearLayout)view.findViewById(R.id.itemContainer);
                this.featuredContainer = (LinearLayout)view.findViewById(R.id.featuredLabelContainer);
                this.descriptionView = (TextView)view.findViewById(R.id.longDesc);
                this.installButton = (ImageButton)view.findViewById(R.id.installButton);
                this.showMoreButton = (ImageButton)view.findViewById(R.id.showMoreButton);
            }
        }
    }
}
