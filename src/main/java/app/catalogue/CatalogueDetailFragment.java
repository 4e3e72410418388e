/*
 * Shows one catalogue item's logo, title and description, and opens the item's URL when the open
 * button is tapped. The host sets the public item field before the view is built. onCreateView
 * inflates the layout, keeps three of its views and makes this fragment the button's listener.
 * onViewCreated then fills those views from item.
 */
package app.catalogue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.elsania.wallet.R;

import pass.CatalogueItem;

public class CatalogueDetailFragment extends Fragment implements View.OnClickListener {
    private SimpleDraweeView logoView;
    private TextView titleView;
    private TextView descriptionView;

    /**
     * Set from outside and read both when the views are filled and on each click. No code here
     * saves it into the Bundle.
     */
    public CatalogueItem item = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no item the views keep whatever the layout itself holds.
        if (item != null) {
            //Logo
            logoView.setImageURI(item.getLogoUrl());
            //Title label
            titleView.setText(String.valueOf(item.getTitle()));
            //Description
            descriptionView.setText(String.valueOf(item.getDescription()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        // Only openURLButton is wired to this listener; other ids fall through untouched. A
        // fragment restored after its activity was recreated has no item and opens nothing.
        switch (view.getId()) {
            case R.id.openURLButton:
                if (item != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the layout's root element are not applied
        // against the container.
        View view =inflater.inflate(R.layout.catalogue_item_details, null);

        logoView = (SimpleDraweeView) view.findViewById(R.id.itemLogo);
        titleView = (TextView) view.findViewById(R.id.titleLabel);
        descriptionView = (TextView) view.findViewById(R.id.longDesc);
        // The fragment itself is the listener, so onClick tells buttons apart by view id.
        view.findViewById(R.id.openURLButton).setOnClickListener(this);

        return view;
    }
}
