/*
 * Renders the front face of a wallet pass as an Android view group, reading colors, fields, images
 * and the barcode from a parsed pass and inflating one of six layouts chosen by the pass style.
 * setPassData, or setPassIdentifiers through reloadPass, supplies the pass, and refresh clears the
 * children, applies colors, runs the matching build method and wires a tap on the barcode that
 * toggles its size. Each build method first asks a CachedViewHolder for a previously built view;
 * otherwise it inflates its layout, fills header, primary, secondary and auxiliary rows through
 * the shared field factories, adds the barcode and stores the result in DrawerCache. Colors live
 * in instance fields that applyColors sets before building, so every field factory reads whatever
 * scheme was last computed. An EventBus subscription registered in init reloads the drawer when an
 * update event names its pass, and the back side opens in a dialog on request.
 */
package com.elsania.wallet.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.R;
import com.elsania.wallet.Views.PassStack.PassStack;

import app.drive.DrawerCache;
import app.drive.NotificationController;

import backside.BackSideDialog;

import io.realm.Realm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pass.BarcodeInfo;
import pass.FieldStyle;
import pass.PassData;
import pass.PassEvent;
import pass.PassParser;
import pass.Pass;
import pass.PassType;
import pass.StringPair;

import util.PassUtils;

/**
 * A RelativeLayout whose content is the single pass view added by one of the build methods; that
 * view is always given MATCH_PARENT width and the passHeight computed in init.
 */
public class PassDrawer extends RelativeLayout {

    /**
     * Identify the pass this drawer shows: onEvent compares update events against them, reloadPass
     * queries storage with them, and both back-side methods hand them to the dialog.
     */
    public String       serialNumber = null, passTypeIdentifier = null;
    /**
     * Parsed pass read by every build step and field factory; it is null before a pass is set and
     * after release, and refresh then fails inside its try block and only logs.
     */
    public PassParser   passData;

    /**
     * Only touched by release, which clears its listener and detaches it from its parent when it
     * is set.
     */
    private  ImageButton    closeButton;

    /**
     * Height in pixels of every inflated pass view, 1.35 times the screen width as set in init;
     * the event-ticket background composite is drawn at this height.
     */
    public int       passHeight;
    /**
     * Display width in pixels, captured once in init; it caps the logo width and sets the width of
     * the event-ticket background bitmap.
     */
    private int       screenWidth;
    /**
     * References into the most recently inflated layout; each build method reassigns them when it
     * inflates, but not when it reuses a cached view.
     */
    private ImageView passBackground, passBackgroundShadow;
    /**
     * Root of the layout from the last inflate: addHeaderFields looks its views up here, getView
     * returns it and showBackSideWithTracking captures it as a bitmap.
     */
    private View      passView;
    /**
     * The barcode container that refresh finds after building; its tap listener resizes it through
     * toggleBarcodeSize.
     */
    private View      barcodeView;

    /**
     * Guards both back-side methods against opening a second dialog; it is set to true there and
     * this class never sets it back to false.
     */
    public boolean    backSideShowing = false;

    /**
     * Used by the back-side methods only when fragmentManager is null, so one of the two has to be
     * provided before showing the back side.
     */
    private AppCompatActivity      activity;
    public FragmentManager    fragmentManager = null;

    /**
     * Logo box height in pixels, 60 dp converted in init; addHeaderFields derives the logo size
     * from it.
     */
    private float     logoHeight;

    public String     subtitle = null;

    /**
     * Result of the last reloadPass: true only when Realm holds a matching Pass and loadSavedPass
     * then succeeds.
     */
    private boolean   passLoaded = false;
    /**
     * Color scheme shared by every field factory, starting as a white background with black text.
     * applyColors only overwrites a color when pass.json supplies it, so values persist across
     * refreshes and a pass lacking a color key keeps whatever the previous pass left.
     */
    private int       backgroundColor = Color.WHITE,
                      foregroundColor = Color.BLACK,
                      labelColor      = Color.BLACK;

    /**
     * Chooses which of the two enlarged barcode sizes toggleBarcodeSize applies next: false
     * selects the 1.30 scale, true the larger per-shape ratio.
     */
    private boolean   barcodeEnlarged = false;

    public PassDrawer(Context context) {
        super(context);
        // Both constructors end in init, so every instance registers with the default EventBus
        // exactly once.
        init();
    }

    public PassDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Read the colors from the .pkpass's pass.json
     */
    private void applyColors(boolean fromBitmap) {
        // Without pass.json no color changes, and the drawer keeps its current scheme, initially
        // black text on white.
        if (passData.passJson == null)
            return;

        try {
            // When called for a background image, backgroundColor already holds the image's
            // average color and must not be replaced by the JSON value.
            if (!fromBitmap)
                backgroundColor = passData.passJson.has("backgroundColor") ? parseColor(passData.passJson.getString("backgroundColor"), backgroundColor) : backgroundColor;

            // Each key falls back to the current value both when it is absent and when parseColor
            // rejects its format, for example a named color.
            foregroundColor = passData.passJson.has("foregroundColor") ? parseColor(passData.passJson.getString("foregroundColor"), foregroundColor) : foregroundColor;
            labelColor = passData.passJson.has("labelColor") ? parseColor(passData.passJson.getString("labelColor"), labelColor) : labelColor;

            // Without a labelColor, derive it from the background. Without a foregroundColor as well,
            // use a lighter variant of the label color

            if (!passData.passJson.has("labelColor")) {
                // updateLabelColor runs after the background is settled, so its black-or-white
                // choice contrasts with the final background.
                updateLabelColor(fromBitmap);

                if (!passData.passJson.has("foregroundColor")) {
                    // The fallback fires only for a pure black or pure white label. A
                    // contrast-derived label is always one of these, but if updateLabelColor could
                    // not parse the background, labelColor keeps its earlier value and, if that
                    // matches neither, foregroundColor stays unchanged.
                    if (labelColor == Color.BLACK) {
                        foregroundColor = Color.parseColor("#333333");
                    }

                    else
                        if (labelColor == Color.WHITE) {
                            foregroundColor = Color.parseColor("#BBBBBB");
                        }
                }
            }
        }

        catch (JSONException e) {
            // A JSONException from getString is logged and the remaining assignments in the block
            // are skipped; colors already assigned stay in effect.
            PassUtils.logError(e);
        }
    }

    /**
     * Pick the text color that is readable on top of the specified RGB color
     * @param r - Red color
     * @param g - Green color
     * @param b - Blue color
     * @return  - Either black or white
     */
    private int contrastColor(int r, int g, int b) {
        // Weighted brightness in integer arithmetic. For grey (128, 128, 128), y = 128000 / 1000 =
        // 128, which is above 125, so black text is chosen; for pure blue (0, 0, 255), y = 29070 /
        // 1000 = 29, so white text is chosen.
        int y = (299 * r + 587 * g + 114 * b) / 1000;
        return (y > 125) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Fills barcodeContainer with the barcode image and optional alt text, and stores a ViewSpec
     * tag for toggleBarcodeSize. Any exception, including one from buildBarcode, is logged and
     * leaves the container as far as it got.
     */
    private void addBarcode(LinearLayout barcodeContainer) {
        try {
            // Only a null bitmap is handled, by hiding the whole container; buildBarcode itself
            // must return an object.
            BarcodeInfo info = passData.buildBarcode();

            if (info.bitmap == null) {
                // GONE removes the container from layout, so a pass without a barcode gives up
                // that space entirely rather than leaving a blank box.
                barcodeContainer.setVisibility(GONE);
                return;
            }

            ImageView barcodeImage = new ImageView(getContext());

            ViewSpec viewSpec;
            LinearLayout.LayoutParams imageParams;

            // When hasSquareBarcode() is true, the image is a fixed 140 by 140 dp square and the scaling
            // and margin changes below are skipped.
            if (passData.hasSquareBarcode()) {
                // The spec holds pixel sizes because dpToPxInt converts the 140 dp first; the
                // final true marks the spec as square for toggleBarcodeSize.
                viewSpec = new ViewSpec(PassUtils.dpToPxInt(getContext(), 140), PassUtils.dpToPxInt(getContext(), 140), true);
                imageParams = new LinearLayout.LayoutParams(viewSpec.width, viewSpec.height);
            }

            else {
                // Scale barcode to a width of 210
                float    imageX      = info.bitmap.getWidth();
                float    imageY      = info.bitmap.getHeight();
                float    desiredX    = 210;

                // Both branches keep the aspect ratio. A 105 by 50 bitmap doubles to 210 by 100, a
                // 420 by 150 bitmap halves to 210 by 75, and a bitmap already 210 wide is left as
                // it is.
                if (imageX < desiredX) {
                    float diff = (float)desiredX / imageX;
                    imageX *= diff;
                    imageY *= diff;
                }

                else
                    if (imageX > desiredX) {
                        float diff = imageX / (float)desiredX;
                        imageX /= diff;
                        // Only the shrinking branch rounds the height here; both dimensions are
                        // rounded again when converted below.
                        imageY  = Math.round((float)imageY / (float)diff);
                    }

                // Code 128 barcodes get a fixed height
                if (info.format.equals("PKBarcodeFormatCode128"))
                    imageY = 60;

                // Set the bottom margin of the container's parent
                LinearLayout barcodeContainerContainer = (LinearLayout)barcodeContainer.getParent();
                // The container's parent must be a LinearLayout carrying LinearLayout params,
                // otherwise the casts throw and the catch logs; the extra bottom margin is applied
                // only to non-square barcodes.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)barcodeContainerContainer.getLayoutParams();
                params.setMargins(0, 0, 0, PassUtils.dpToPxInt(getContext(), 32));
                barcodeContainerContainer.setLayoutParams(params);

                // The computed sizes go through dpToPxInt, so the 210 target and the fixed Code
                // 128 height are dp values rather than bitmap pixels.
                viewSpec = new ViewSpec(PassUtils.dpToPxInt(getContext(), Math.round(imageX)), PassUtils.dpToPxInt(getContext(), Math.round(imageY)), false);
                imageParams = new LinearLayout.LayoutParams(viewSpec.width, viewSpec.height);
                // Only the non-square path doubles the container's left and right padding; top and
                // bottom padding stay as inflated.
                barcodeContainer.setPadding(barcodeContainer.getPaddingLeft() * 2, barcodeContainer.getPaddingTop(), barcodeContainer.getPaddingRight() * 2, barcodeContainer.getPaddingBottom());
            }

            barcodeImage.setLayoutParams(imageParams);
            // FIT_XY stretches the bitmap to exactly the computed box, so a Code 128 barcode
            // forced to a height of 60 is scaled vertically to fit it.
            barcodeImage.setScaleType(ImageView.ScaleType.FIT_XY);
            barcodeImage.setImageBitmap(info.bitmap);
            // An expired pass keeps its barcode but draws it at 10% opacity, and the alt text
            // below is replaced by the expiry message.
            barcodeImage.setAlpha(passData.isExpired() ? 0.1f : 1.0f);

            ViewGroup.LayoutParams layoutParams = barcodeImage.getLayoutParams();
            // The ViewSpec also carries the image's own size. toggleBarcodeSize reads it back from
            // the container's tag.
            viewSpec.imageWidth  = layoutParams.width;
            // These equal the spec's width and height, since imageParams was built from them;
            // toggleBarcodeSize scales the image from these values and the container from the
            // spec's.
            viewSpec.imageHeight = layoutParams.height;

            // Size of container may change when barcode is touched
            barcodeContainer.setTag(viewSpec);
            // The image is added before any alt text, so toggleBarcodeSize, which resizes the
            // first ImageView child, finds the barcode rather than anything inflated later.
            barcodeContainer.addView(barcodeImage);

            // Because && binds tighter than ||, the text block runs when there is non-empty alt
            // text, or when the pass is expired even without alt text.
            if (info.altText != null && !info.altText.isEmpty() || passData.isExpired()) {
                // Inflating with a root attaches the layout to barcodeContainer and returns that
                // root, so the lookup below searches the whole container.
                View altTextLayout  = LayoutInflater.from(getContext()).inflate(R.layout.barcode_alt_text, barcodeContainer);
                TextView textAltBarcode      = (TextView)altTextLayout.findViewById(R.id.textAltBarcode);
                textAltBarcode.setText(passData.isExpired() ? getContext().getString(R.string.strPassExpired) : info.altText);
                // The alt text is always black, independent of the pass colors.
                textAltBarcode.setTextColor(Color.BLACK);

                // Keep the alt text out of forced dark mode
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    textAltBarcode.setForceDarkAllowed(false);
                }
            }
        }

        catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Sets labelColor to black or white for contrast with the background, taken from the
     * backgroundColor field when fromBitmap is true, otherwise re-parsed from the raw JSON string.
     */
    private void updateLabelColor(boolean fromBitmap) {
        try {
            if (fromBitmap) {
                labelColor = contrastColor(Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
            }

            else
                if (passData.passJson.has("backgroundColor")) {
                    // Unlike parseColor, this string is not trimmed, so leading spaces make both
                    // this pattern and the '#' test below fail, leaving labelColor unchanged. For
                    // 'rgb(0, 0, 0)' the groups are all 0, brightness is 0 and white is chosen.
                    Matcher m = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)").matcher(passData.passJson.getString("backgroundColor"));

                    if (m.matches()) {
                        labelColor = contrastColor(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                    }

                    else {
                        String value = passData.passJson.getString("backgroundColor");

                        // Other formats, such as named colors, leave labelColor unchanged; a
                        // malformed hex makes Color.parseColor throw, and the catch below logs it.
                        if (value.startsWith("#")) {
                            int color = Color.parseColor(value);
                            labelColor = contrastColor(Color.red(color), Color.green(color), Color.blue(color));
                        }
                    }
                }
        }

        catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    private int getDrawableResourceId() {
        if (passData == null)
            return R.drawable.bg_front_store;

        // Switches on the pass style ("boardingPass", "coupon" and so on). Any other value,
        // including "storeCard", uses the store background.
        switch (passData.info.passStyle) {
            case "boardingPass":  return R.drawable.bg_front_boarding;
            case "coupon":        return R.drawable.bg_front_coupon;
            case "eventTicket":   return R.drawable.bg_front_event;
        }

        return R.drawable.bg_front_store;
    }

    /* Marker overlay covering a field container */
    private ImageView getMarker() {
        // The ALIGN rules point at the sibling with field_container_id inside the same
        // RelativeLayout, so the overlay takes exactly that container's bounds; each field factory
        // adds the marker next to the container it has just built.
        ImageView marker = new ImageView(getContext());

        RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        markerParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.field_container_id);
        markerParams.addRule(RelativeLayout.ALIGN_TOP, R.id.field_container_id);
        markerParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.field_container_id);
        markerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.field_container_id);
        markerParams.addRule(RelativeLayout.ALIGN_END, R.id.field_container_id);
        markerParams.addRule(RelativeLayout.ALIGN_START, R.id.field_container_id);
        marker.setLayoutParams(markerParams);
        // mutate gives each marker its own drawable state instead of sharing one with every other
        // use of the resource.
        marker.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.field_marker).mutate());
        marker.setScaleType(ImageView.ScaleType.FIT_XY);
        // With FIT_XY and no bound adjustment, the drawable stretches over the whole container,
        // including the padding added when a marker is shown.
        marker.setAdjustViewBounds(false);

        return marker;
    }

    /**
     * Lays out a boarding pass: header, two primary fields around a transit-type icon, auxiliary
     * and secondary rows, an optional footer image and the barcode, then caches the finished view.
     */
    private void buildBoardingPass() {
        CachedViewHolder cvHolder;
        View    cachedView;
        cvHolder = new CachedViewHolder(this, passData.info, "");
        cachedView = cvHolder.getCachedView();

        // A non-null result from PassStack.detachView is treated as a reusable view: it is added
        // as it is, and everything below, including tinting, fields and the barcode, is skipped.
        if (PassStack.detachView(cachedView, 6) != null)
            addView(cachedView);

        else {
            passView = LayoutInflater.from(getContext()).inflate(R.layout.layout_boarding_pass, null);
            // Inflating with a null root drops the layout's own root params, so width and height
            // are set here: full width and the fixed passHeight.
            passView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, passHeight));

            passBackground = (ImageView)passView.findViewById(R.id.passBackground);
            passBackgroundShadow = (ImageView)passView.findViewById(R.id.passBackgroundShadow);

            Drawable border = ContextCompat.getDrawable(getContext(), getDrawableResourceId());
            // SRC_IN keeps the drawable's shape and fills it with backgroundColor; mutate confines
            // that tint to this drawable instance.
            border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            passBackground.setBackground(border);

            try {
                LinearLayout headerLayout = (LinearLayout)passView.findViewById(R.id.headerLayout);
                // Header fields come first; addHeaderFields finds its views through passView, so
                // passView must already hold this layout.
                addHeaderFields(headerLayout);

                JSONObject styleObject = passData.getStyleObject();

                // Transit type
                int transitTypeResId = R.drawable.ic_transit_type_generic;  // Default image resource
                int t = -1;

                // Without a transitType key the generic icon stays; an unknown value leaves t at
                // -1 and reaches the default branch, which also picks the generic icon.
                if (styleObject.has("transitType")) {
                    switch (styleObject.getString("transitType")) {
                        case "PKTransitTypeAir":   t = 0; break;
                        case "PKTransitTypeBoat":  t = 1; break;
                        case "PKTransitTypeBus":   t = 2; break;
                        case "PKTransitTypeTrain": t = 3; break;
                    }
                    switch (t) {
                        case 0: transitTypeResId = R.drawable.ic_transit_type_air; break;
                        case 1: transitTypeResId = R.drawable.ic_transit_type_boat; break;
                        case 2: transitTypeResId = R.drawable.ic_transit_type_bus; break;
                        case 3: transitTypeResId = R.drawable.ic_transit_type_train; break;
                        default:
                            transitTypeResId = R.drawable.ic_transit_type_generic;
                            break;
                    }
                }

                // First primary field, transit icon, second primary field

                JSONArray overviewFieldsJson = styleObject.getJSONArray("primaryFields");
                LinearLayout primaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.primaryFieldsContainer);

                // primaryFields was read above without a has check, so a boarding pass lacking it
                // throws there; the catch then skips every later section, the barcode and the
                // cache, although passView is still added.
                if (overviewFieldsJson.length() > 0) {
                    JSONObject jsonField = overviewFieldsJson.getJSONObject(0);
                    // Boarding-pass primary fields use createFieldView, which pins the container
                    // left or right inside its RelativeLayout by gravity; removeMatching's result
                    // for section primaryFields, index 0, becomes showMarker.
                    primaryFieldsContainer.addView(
                            createFieldView(
                                    jsonField,
                                    40,
                                    1.0f,
                                    Gravity.LEFT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 0)
                            )
                    );

                    ImageView transitTypeIcon = new ImageView(getContext());
                    // The icon is a fixed 40 dp square between the two primary fields, and the
                    // tinted bitmap is requested at 40 by 40 in the foreground color.
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(PassUtils.dpToPxInt(getContext(), 40), PassUtils.dpToPxInt(getContext(), 40));
                    iconParams.gravity = Gravity.CENTER_VERTICAL;

                    transitTypeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    transitTypeIcon.setLayoutParams(iconParams);
                    transitTypeIcon.setImageBitmap(PassUtils.getTintedIcon(transitTypeResId, foregroundColor, 40, 40));
                    primaryFieldsContainer.addView(transitTypeIcon);

                    // A single primary field still gets the icon after it; a third or later
                    // primary field is never shown.
                    if (overviewFieldsJson.length() > 1) {
                        jsonField = overviewFieldsJson.getJSONObject(1);
                        primaryFieldsContainer.addView(
                                createFieldView(
                                        jsonField,
                                        40,
                                        1.0f,
                                        Gravity.RIGHT,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 1)
                                )
                        );
                    }
                }

                // Auxiliary fields

                JSONArray auxFieldsJson  = styleObject.has("auxiliaryFields") ? styleObject.getJSONArray("auxiliaryFields") : new JSONArray();

                if (auxFieldsJson.length() > 0) {
                    LinearLayout auxilaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.auxilaryFieldsContainer);

                    for (int i = 0; i < auxFieldsJson.length(); i++) {
                        JSONObject  jsonField = auxFieldsJson.getJSONObject(i);

                        // The last auxiliary field wraps its content and aligns right while the
                        // others share the leftover width with weight 1; three fields give two
                        // stretching columns and a right-hand one.
                        if (i == auxFieldsJson.length() - 1)
                            auxilaryFieldsContainer.addView(
                                    createSecondaryField(
                                            jsonField,
                                            14,
                                            0,
                                            Gravity.RIGHT,
                                            NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "auxiliaryFields", i),
                                            FieldStyle.AUX,
                                            PassType.BOARDING_PASS
                                    )
                            );

                        else
                            auxilaryFieldsContainer.addView(
                                    createSecondaryField(
                                            jsonField,
                                            14,
                                            1.0f,
                                            Gravity.LEFT,
                                            NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "auxiliaryFields", i),
                                            FieldStyle.AUX,
                                            PassType.BOARDING_PASS
                                    )
                            );
                    }
                }

                // Secondary fields

                JSONArray jsonFields  = styleObject.has("secondaryFields") ? styleObject.getJSONArray("secondaryFields") : new JSONArray();

                if (jsonFields.length() > 0) {
                    LinearLayout secondaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.secondaryFieldsContainer);

                    for (int i = 0; i < jsonFields.length(); i++) {
                        // With more than two secondary fields, both the first and the last wrap
                        // content with right gravity while the middle ones stretch; with one or
                        // two, only the last wraps. Four fields: 0 and 3 wrap, 1 and 2 share the
                        // rest; two fields: 0 stretches, 1 wraps on the right.
                        if (jsonFields.length() > 2) {
                            if (i == 0 || i == jsonFields.length() - 1) {
                                JSONObject jsonField = jsonFields.getJSONObject(i);
                                secondaryFieldsContainer.addView(
                                        createSecondaryField(
                                                jsonField,
                                                14,
                                                0,
                                                Gravity.RIGHT,
                                                NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                                FieldStyle.SECONDARY,
                                                PassType.BOARDING_PASS
                                        )
                                );
                            } else {
                                JSONObject jsonField = jsonFields.getJSONObject(i);
                                secondaryFieldsContainer.addView(
                                        createSecondaryField(
                                                jsonField,
                                                14,
                                                1.0f,
                                                Gravity.LEFT,
                                                NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                                FieldStyle.SECONDARY,
                                                PassType.BOARDING_PASS
                                        )
                                );
                            }
                        } else {
                            if (i == jsonFields.length() - 1) {
                                JSONObject jsonField = jsonFields.getJSONObject(i);
                                secondaryFieldsContainer.addView(
                                        createSecondaryField(
                                                jsonField,
                                                14,
                                                0,
                                                Gravity.RIGHT,
                                                NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                                FieldStyle.SECONDARY,
                                                PassType.BOARDING_PASS
                                        )
                                );
                            } else {
                                JSONObject jsonField = jsonFields.getJSONObject(i);
                                secondaryFieldsContainer.addView(
                                        createSecondaryField(
                                                jsonField,
                                                14,
                                                1.0f,
                                                Gravity.LEFT,
                                                NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                                FieldStyle.SECONDARY,
                                                PassType.BOARDING_PASS
                                        )
                                );
                            }
                        }
                    }
                }

                // Footer image?

                Bitmap footerImage = passData.getFooter();

                // Only the boarding pass adds a footer image in this class; it is appended to the
                // footer container, fitted and centered.
                if (footerImage != null) {
                    LinearLayout footerFieldsContainer = (LinearLayout)passView.findViewById(R.id.footerFieldsContainer);
                    ImageView footerImageView = new ImageView(getContext());
                    footerImageView.setImageBitmap(footerImage);
                    footerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    footerFieldsContainer.addView(footerImageView);
                }

                LinearLayout barcodeContainer = (LinearLayout)passView.findViewById(R.id.barcodeContainer);
                // addBarcode catches its own exceptions, so a barcode failure still lets the view
                // below be tagged and cached.
                addBarcode(barcodeContainer);

                // The view carries its cache key under view_hash, and the same key stores it in
                // DrawerCache.
                passView.setTag(R.id.view_hash, cvHolder.getCacheKey());
                DrawerCache.getInstance().putView(cvHolder.getCacheKey(), passView);
            }

            catch (Exception e) {
                PassUtils.logError(e);
            }

            // This runs after the try block, so a partly built view is still shown when one of its
            // sections threw.
            addView(passView);
        }
    }

    /**
     * Lays out a coupon: header, optional strip image, the first primary field, secondary and
     * auxiliary fields merged into one row, and the barcode.
     */
    private void buildCoupon() {
        CachedViewHolder cvHolder;
        View    cachedView;
        cvHolder = new CachedViewHolder(this, passData.info, "");
        cachedView = cvHolder.getCachedView();

        if (PassStack.detachView(cachedView, 6) != null)
            addView(cachedView);

        else {
            passView = LayoutInflater.from(getContext()).inflate(R.layout.layout_coupon, null);
            RelativeLayout container = passView.findViewById(R.id.passContainer);
            passView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, passHeight));

            passBackground = passView.findViewById(R.id.passBackground);
            passBackgroundShadow = passView.findViewById(R.id.passBackgroundShadow);

            Drawable border = ContextCompat.getDrawable(getContext(), getDrawableResourceId());
            border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            passBackground.setBackground(border);

            try {
                LinearLayout headerLayout = (LinearLayout)passView.findViewById(R.id.headerLayout);
                addHeaderFields(headerLayout);

                JSONObject styleObject = passData.getStyleObject();

                // Strip image?

                Bitmap stripImage = passData.getStrip();

                if (stripImage != null) {
                    ImageView stripImageView = (ImageView)passView.findViewById(R.id.stripImageView);

                    RelativeLayout.LayoutParams stripImageParams;
                    // The strip spans the full width, and its height is the screen width divided
                    // by a fixed ratio, so it keeps the same proportions on every screen.
                    stripImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().widthPixels / 2.537));

                    stripImageView.setImageBitmap(stripImage);
                    stripImageView.setLayoutParams(stripImageParams);
                }

                JSONArray primarysJson = styleObject.has("primaryFields") ? styleObject.getJSONArray("primaryFields") : new JSONArray();

                // Only the first primary field of a coupon is shown.
                if (primarysJson.length() > 0) {
                    LinearLayout primaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.primaryFieldsContainer);
                    JSONObject jsonField = primarysJson.getJSONObject(0);
                    // createSecondaryField hands PRIMARY styles to createPrimaryField, which sets
                    // its own size and weight, so the 20 and 1.0 here have no effect. With a strip
                    // the value is white at 64 sp across the full width; without one it uses the
                    // foreground color at 64 sp.
                    primaryFieldsContainer.addView(
                            createSecondaryField(
                                    jsonField,
                                    20,
                                    1.0f,
                                    Gravity.LEFT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 0),
                                    stripImage != null ? FieldStyle.PRIMARY_WITH_STRIPE : FieldStyle.PRIMARY,
                                    PassType.COUPON
                            )
                    );
                }

                // Secondary and auxiliary fields share one row in that order, each keeping its own
                // section name and index for removeMatching.
                FieldEntry[] extraFields = collectExtraFields(styleObject);

                if (extraFields != null) {
                    LinearLayout auxilaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.auxilaryFieldsContainer);

                    for (int i = 0; i < extraFields.length; i++) {
                        JSONObject  jsonField = extraFields[i].json;
                        // Only the last field wraps its content; every field starts left-aligned,
                        // and createSecondaryField may still change that from textAlignment.
                        float weight = i == extraFields.length - 1 ? 0.0f : 1.0f;
                        int gravity  = i == extraFields.length - 1 ? Gravity.LEFT : Gravity.LEFT;
                        auxilaryFieldsContainer.addView(
                                createSecondaryField(
                                        jsonField,
                                        20,
                                        weight,
                                        gravity,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, extraFields[i].section, extraFields[i].index),
                                        FieldStyle.SECONDARY,
                                        PassType.COUPON
                                )
                        );
                    }
                }

                LinearLayout barcodeContainer = (LinearLayout)passView.findViewById(R.id.barcodeContainer);
                addBarcode(barcodeContainer);
                // As in the boarding pass, a view is cached only when the whole try block
                // succeeds; a failed build is shown but not cached.
                passView.setTag(R.id.view_hash, cvHolder.getCacheKey());
                DrawerCache.getInstance().putView(cvHolder.getCacheKey(), passView);
            }

            catch(Exception e) {
                PassUtils.logError(e);
            }

            addView(passView);
        }
    }

    /**
     * Lays out an event ticket that has a background or thumbnail image; a background image both
     * sets the colors and is blurred into the pass shape. The layout variant passed to
     * CachedViewHolder is 'background' here, where buildEventStrip passes 'strip'.
     */
    private void buildEventTicket() {
        CachedViewHolder cvHolder;
        View    cachedView;
        cvHolder = new CachedViewHolder(this, passData.info, "background");
        cachedView = cvHolder.getCachedView();

        if (PassStack.detachView(cachedView, 6) != null)
            addView(cachedView);

        else {
            Bitmap backgroundImage = null;
            passView = LayoutInflater.from(getContext()).inflate(R.layout.layout_event_ticket_background, null);
            RelativeLayout container = (RelativeLayout)passView.findViewById(R.id.passContainer);
            passView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, passHeight));

            passBackground = (ImageView)passView.findViewById(R.id.passBackground);
            passBackgroundShadow = (ImageView)passView.findViewById(R.id.passBackgroundShadow);

            backgroundImage = passData.getBackground();

            if (backgroundImage != null) {
                // The average color replaces any JSON backgroundColor that refresh applied;
                // applyColors(true) then re-reads the foreground and label keys and, when
                // labelColor is absent, picks black or white against this average.
                backgroundColor = PassUtils.averageColor(backgroundImage, 2);
                applyColors(true);
                // The composite is drawn at the drawer's pixel size: the tinted pass shape first,
                // then the blurred image through an SRC_IN paint, so the image shows only where
                // the shape is opaque and takes on the pass outline.
                Bitmap dest = Bitmap.createBitmap(screenWidth, passHeight, Bitmap.Config.ARGB_8888);
                Canvas cs = new Canvas(dest);
                Drawable border = ContextCompat.getDrawable(getContext(), getDrawableResourceId());
                border.setBounds(0, 0, cs.getWidth(), cs.getHeight());
                border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                border.draw(cs);

                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                paint.setAntiAlias(true);

                // Blurring happens on the original image, before it is scaled to the canvas width
                // and height.
                backgroundImage = PassUtils.blurBitmap(backgroundImage, 14);
                backgroundImage = PassUtils.scaleBitmap(backgroundImage, cs.getWidth(), cs.getHeight());
                cs.drawBitmap(backgroundImage, 0, 0, paint);
                passBackground.setImageBitmap(dest);
            }

            else {
                // Without an image, the drawable is tinted; mutate() keeps the tint from reaching
                // other users of the same resource.
                Drawable border = getContext().getResources().getDrawable(getDrawableResourceId(), getContext().getTheme());
                border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                passBackground.setBackground(border);
            }

            Bitmap thumbnailImage = passData.getThumbnail();

            if (thumbnailImage != null) {
                ImageView thumbnailImageView = (ImageView)passView.findViewById(R.id.thumbnailImageView);
                thumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnailImageView.setImageBitmap(thumbnailImage);
            }

            // Runs after applyColors and overrides foregroundColor whenever either color key is
            // missing, a wider condition than in applyColors: a black label gives #333333 and a
            // white label #BBBBBB as the value color.
            if (!passData.passJson.has("foregroundColor") || !passData.passJson.has("labelColor")) {
                if (labelColor == Color.BLACK) {
                    foregroundColor = Color.parseColor("#333333");
                }

                else
                    if (labelColor == Color.WHITE) {
                        foregroundColor = Color.parseColor("#BBBBBB");
                    }
            }

            try {
                JSONObject styleObject = passData.getStyleObject();
                LinearLayout headerLayout = (LinearLayout)passView.findViewById(R.id.headerLayout);
                addHeaderFields(headerLayout);

                JSONArray primarysJson = styleObject.has("primaryFields") ? styleObject.getJSONArray("primaryFields") : new JSONArray();

                if (primarysJson.length() > 0) {
                    LinearLayout primaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.primaryFieldsContainer);
                    JSONObject jsonField = primarysJson.getJSONObject(0);
                    // PRIMARY_WITH_BG and PRIMARY get the same event-ticket styling in
                    // createPrimaryField: a 36 sp value under a 9 sp upper-case label; the 20 and
                    // 1.0 here are not used.
                    primaryFieldsContainer.addView(
                            createSecondaryField(
                                    jsonField,
                                    20,
                                    1.0f,
                                    Gravity.LEFT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 0),
                                    backgroundImage != null ? FieldStyle.PRIMARY_WITH_BG : FieldStyle.PRIMARY,
                                    PassType.EVENT_TICKET
                            )
                    );
                }

                // Secondary field set

                JSONArray  secondaryFieldsJson  = styleObject.has("secondaryFields") ? styleObject.getJSONArray("secondaryFields") : new JSONArray();

                if (secondaryFieldsJson.length() > 0) {
                    LinearLayout secondaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.secondaryFieldsContainer);

                    for (int i = 0; i < secondaryFieldsJson.length(); i++) {
                        JSONObject  jsonField = secondaryFieldsJson.getJSONObject(i);
                        // As in the other rows, the last secondary field wraps its content and the
                        // rest share the leftover width.
                        float weight = i == secondaryFieldsJson.length() - 1 ? 0.0f : 1.0f;
                        int gravity = i == secondaryFieldsJson.length() - 1 ? Gravity.LEFT : Gravity.LEFT;
                        secondaryFieldsContainer.addView(
                                createSecondaryField(
                                        jsonField,
                                        20,
                                        weight,
                                        gravity,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                        FieldStyle.SECONDARY,
                                        PassType.EVENT_TICKET
                                )
                        );
                    }
                }

                // Auxiliary field set

                JSONArray auxilaryFieldsJson = styleObject.has("auxiliaryFields") ? styleObject.getJSONArray("auxiliaryFields") : new JSONArray();

                if (auxilaryFieldsJson.length() > 0) {
                    // Auxiliary fields get a row of their own here, unlike coupons and store
                    // cards, which merge them into one row with the secondary fields.
                    LinearLayout auxilaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.auxilaryFieldsContainer);

                    for (int i = 0; i < auxilaryFieldsJson.length(); i++) {
                        JSONObject  jsonField = auxilaryFieldsJson.getJSONObject(i);
                        float weight = i == auxilaryFieldsJson.length() - 1 ? 0.0f : 1.0f;
                        int gravity = i == auxilaryFieldsJson.length() - 1 ? Gravity.LEFT : Gravity.LEFT;
                        auxilaryFieldsContainer.addView(
                                createSecondaryField(
                                        jsonField,
                                        20,
                                        weight,
                                        gravity,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "auxiliaryFields", i),
                                        FieldStyle.AUX,
                                        PassType.EVENT_TICKET
                                )
                        );
                    }
                }

                LinearLayout barcodeContainer = (LinearLayout)passView.findViewById(R.id.barcodeContainer);
                addBarcode(barcodeContainer);
                passView.setTag(R.id.view_hash, cvHolder.getCacheKey());
                DrawerCache.getInstance().putView(cvHolder.getCacheKey(), passView);
            }

            catch(Exception e) {
                PassUtils.logError(e);
            }

            addView(passView);
        }
    }

    /**
     * Lays out an event ticket that has neither background nor thumbnail: a center-cropped strip
     * behind a large primary value, then secondary and auxiliary rows with 14 sp values.
     */
    private void buildEventStrip() {
        CachedViewHolder cvHolder;
        View    cachedView;
        cvHolder = new CachedViewHolder(this, passData.info, "strip");
        cachedView = cvHolder.getCachedView();

        if (PassStack.detachView(cachedView, 6) != null)
            addView(cachedView);

        else {
            passView = LayoutInflater.from(getContext()).inflate(R.layout.layout_event_ticket_strip, null);
            RelativeLayout container = (RelativeLayout)passView.findViewById(R.id.passContainer);
            passView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, passHeight));

            passBackground = (ImageView)passView.findViewById(R.id.passBackground);
            passBackgroundShadow = (ImageView)passView.findViewById(R.id.passBackgroundShadow);

            Drawable border = ContextCompat.getDrawable(getContext(), getDrawableResourceId());
            border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            passBackground.setBackground(border);

            try {
                LinearLayout headerLayout = (LinearLayout) passView.findViewById(R.id.headerLayout);
                addHeaderFields(headerLayout);
                JSONObject styleObject = passData.getStyleObject();

                Bitmap stripImage = passData.getStrip();

                if (stripImage != null) {
                    ImageView stripImageView = (ImageView)passView.findViewById(R.id.stripImageView);
                    // The strip is shorter than on coupons and store cards because of a larger
                    // width divisor, and CENTER_CROP fills it without distortion.
                    RelativeLayout.LayoutParams stripImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().widthPixels / 3.827));
                    stripImageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
                    stripImageView.setImageBitmap(stripImage);
                    stripImageView.setLayoutParams(stripImageParams);
                }

                JSONArray primarysJson = styleObject.has("primaryFields") ? styleObject.getJSONArray("primaryFields") : new JSONArray();

                if (primarysJson.length() > 0) {
                    LinearLayout primaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.primaryFieldsContainer);
                    JSONObject jsonField = primarysJson.getJSONObject(0);
                    // With a strip the primary value is white at 64 sp over the full width with no
                    // label; without one it gets the event-ticket PRIMARY style.
                    // createPrimaryField does not use the 70 and 0.0 passed here.
                    primaryFieldsContainer.addView(
                            createSecondaryField(
                                    jsonField,
                                    70,
                                    0.0f,
                                    Gravity.LEFT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 0),
                                    stripImage != null ? FieldStyle.PRIMARY_WITH_STRIPE : FieldStyle.PRIMARY,
                                    PassType.EVENT_TICKET
                            )
                    );
                }

                JSONArray  secondaryFieldsJson  = styleObject.has("secondaryFields") ? styleObject.getJSONArray("secondaryFields") : new JSONArray();

                if (secondaryFieldsJson.length() > 0) {
                    LinearLayout secondaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.secondaryFieldsContainer);

                    for (int i = 0; i < secondaryFieldsJson.length(); i++) {
                        JSONObject  jsonField = secondaryFieldsJson.getJSONObject(i);
                        float weight = i == secondaryFieldsJson.length() - 1 ? 0.0f : 1.0f;
                        int gravity  = i == secondaryFieldsJson.length() - 1 ? Gravity.LEFT : Gravity.LEFT;
                        secondaryFieldsContainer.addView(
                                createSecondaryField(
                                        jsonField,
                                        14,
                                        weight,
                                        gravity,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                        FieldStyle.SECONDARY,
                                        PassType.EVENT_TICKET
                                )
                        );
                    }
                }

                JSONArray auxilaryFieldsJson  = styleObject.has("auxiliaryFields") ? styleObject.getJSONArray("auxiliaryFields") : new JSONArray();

                if (auxilaryFieldsJson.length() > 0) {
                    LinearLayout auxilaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.auxilaryFieldsContainer);

                    for (int i = 0; i < auxilaryFieldsJson.length(); i++) {
                        JSONObject  jsonField = auxilaryFieldsJson.getJSONObject(i);
                        float weight = i == auxilaryFieldsJson.length() - 1 ? 0.0f : 1.0f;
                        int gravity  = i == auxilaryFieldsJson.length() - 1 ? Gravity.LEFT : Gravity.LEFT;
                        auxilaryFieldsContainer.addView(
                                createSecondaryField(
                                        jsonField,
                                        14,
                                        weight,
                                        gravity,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "auxiliaryFields", i),
                                        FieldStyle.AUX,
                                        PassType.EVENT_TICKET
                                )
                        );
                    }
                }

                LinearLayout barcodeContainer = (LinearLayout)passView.findViewById(R.id.barcodeContainer);
                addBarcode(barcodeContainer);

                passView.setTag(R.id.view_hash, cvHolder.getCacheKey());
                DrawerCache.getInstance().putView(cvHolder.getCacheKey(), passView);
            }

            catch (Exception e) {
                PassUtils.logError(e);
            }

            addView(passView);
        }
    }

    /**
     * Lays out a generic pass: header, optional thumbnail, the first primary field, and secondary
     * and auxiliary fields either in separate rows or, with a square barcode, merged into one row.
     */
    private void buildGeneric() {
        CachedViewHolder cvHolder;
        View    cachedView;
        cvHolder = new CachedViewHolder(this, passData.info, "");
        cachedView = cvHolder.getCachedView();

        if (PassStack.detachView(cachedView, 6) != null)
            addView(cachedView);

        else {
            passView = LayoutInflater.from(getContext()).inflate(R.layout.layout_generic, null);
            RelativeLayout container = (RelativeLayout)passView.findViewById(R.id.passContainer);
            passView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, passHeight));

            passBackground = (ImageView)passView.findViewById(R.id.passBackground);
            passBackgroundShadow = (ImageView)passView.findViewById(R.id.passBackgroundShadow);

            Drawable border = ContextCompat.getDrawable(getContext(), getDrawableResourceId());
            border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            passBackground.setBackground(border);

            try {
                JSONObject  styleObject             = passData.getStyleObject();
                LinearLayout headerLayout           = (LinearLayout)passView.findViewById(R.id.headerLayout);
                addHeaderFields(headerLayout);

                // Thumbnail image?

                Bitmap thumbnailImage = passData.getThumbnail();

                if (thumbnailImage != null) {
                    ImageView thumbnailImageView = (ImageView)passView.findViewById(R.id.thumbnailImageView);
                    thumbnailImageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
                    thumbnailImageView.setImageBitmap(thumbnailImage);
                }

                JSONArray primarysJson = styleObject.has("primaryFields") ? styleObject.getJSONArray("primaryFields") : new JSONArray();

                if (primarysJson.length() > 0) {
                    LinearLayout primaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.primaryFieldsContainer);
                    JSONObject jsonField = primarysJson.getJSONObject(0);
                    primaryFieldsContainer.addView(
                            createSecondaryField(
                                    jsonField,
                                    20,
                                    1.0f,
                                    Gravity.LEFT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 0),
                                    thumbnailImage != null ? FieldStyle.PRIMARY_WITH_THUMB : FieldStyle.PRIMARY,
                                    PassType.GENERIC
                            )
                    );
                }

                // With a square barcode the auxiliary row stays empty and all secondary and
                // auxiliary fields go into the secondary row in that order.
                if (passData.hasSquareBarcode()) {
                    FieldEntry[] extraFields = collectExtraFields(styleObject);

                    if (extraFields != null) {
                        LinearLayout   secondaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.secondaryFieldsContainer);

                        for (int i = 0; i < extraFields.length; i++) {
                            JSONObject  jsonField = extraFields[i].json;
                            float weight = i == extraFields.length - 1 ? 0.0f : 1.0f;
                            int gravity  = i == extraFields.length - 1 ? Gravity.LEFT : Gravity.LEFT;
                            secondaryFieldsContainer.addView(
                                    createSecondaryField(
                                            jsonField,
                                            20,
                                            weight,
                                            gravity,
                                            NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, extraFields[i].section, extraFields[i].index),
                                            FieldStyle.SECONDARY,
                                            PassType.GENERIC
                                    )
                            );
                        }
                    }
                }

                else {
                    JSONArray  jsonFields  = styleObject.has("secondaryFields") ? styleObject.getJSONArray("secondaryFields") : new JSONArray();

                    if (jsonFields.length() > 0) {
                        LinearLayout secondaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.secondaryFieldsContainer);

                        for (int i = 0; i < jsonFields.length(); i++) {
                            JSONObject  jsonField = jsonFields.getJSONObject(i);
                            float weight = i == jsonFields.length() - 1 ? 0.0f : 1.0f;
                            int gravity  = i == jsonFields.length() - 1 ? Gravity.LEFT : Gravity.LEFT;
                            secondaryFieldsContainer.addView(
                                    createSecondaryField(
                                            jsonField,
                                            20,
                                            weight,
                                            gravity,
                                            NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "secondaryFields", i),
                                            FieldStyle.SECONDARY,
                                            PassType.GENERIC
                                    )
                            );
                        }
                    }

                    JSONArray auxilaryFieldsJson  = styleObject.has("auxiliaryFields") ? styleObject.getJSONArray("auxiliaryFields") : new JSONArray();

                    if (auxilaryFieldsJson.length() > 0) {
                        LinearLayout auxilaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.auxilaryFieldsContainer);

                        for (int i = 0; i < auxilaryFieldsJson.length(); i++) {
                            JSONObject  jsonField = auxilaryFieldsJson.getJSONObject(i);
                            float weight = i == auxilaryFieldsJson.length() - 1 ? 0.0f : 1.0f;
                            int gravity  = i == auxilaryFieldsJson.length() - 1 ? Gravity.LEFT : Gravity.LEFT;
                            auxilaryFieldsContainer.addView(
                                    createSecondaryField(
                                            jsonField,
                                            20,
                                            weight,
                                            gravity,
                                            NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "auxiliaryFields", i),
                                            FieldStyle.AUX,
                                            PassType.GENERIC
                                    )
                            );
                        }
                    }
                }

                LinearLayout barcodeContainer = (LinearLayout)passView.findViewById(R.id.barcodeContainer);
                addBarcode(barcodeContainer);
                passView.setTag(R.id.view_hash, cvHolder.getCacheKey());
                DrawerCache.getInstance().putView(cvHolder.getCacheKey(), passView);
            }

            catch (Exception e) {
                PassUtils.logError(e);
            }

            addView(passView);
        }
    }

    /**
     * Fills the header: logo image, logo text and header fields, each hidden or skipped when the
     * pass lacks it. The views are looked up in passView rather than in headerLayout, so passView
     * must hold the freshly inflated layout.
     */
    private void addHeaderFields(LinearLayout headerLayout) {
        try {
            JSONObject header_object = passData.getStyleObject();
            JSONArray headerFieldsJson = header_object.has("headerFields") ? header_object.getJSONArray("headerFields") : new JSONArray();

            boolean hasLogoText = passData.passJson.has("logoText");
            boolean hasHeaderFields = headerFieldsJson.length() > 0;

            // Logo image

            Bitmap logo             = passData.getLogo();
            AutoResizeTextView logoTextView   = (AutoResizeTextView)passView.findViewById(R.id.logoTextLabel);
            ImageView logoImageView = (ImageView)passView.findViewById(R.id.logoImage);
            LinearLayout headerFieldsContainer = (LinearLayout)passView.findViewById(R.id.headerFieldsContainer);

            if (logo != null) {
                int imageX, imageY;
                // The image box is 8 dp shorter than logoHeight, but the width below scales by the
                // full logoHeight. With logoHeight 120 px and 8 dp at 16 px, a 300 by 100 logo
                // gets a 360 by 104 box, and FIT_START draws it from the top left inside that box.
                int logoHeightPadded = (int)(logoHeight - PassUtils.dpToPxInt(getContext(), 8));
                imageY = logoHeightPadded;
                imageX = (int)((logo.getWidth() * logoHeight) / logo.getHeight());
                // Wide logos are capped at three quarters of the screen width: a 1000 by 100 logo
                // would need 1200 px and gets 810 on a 1080 px screen.
                imageX = (int)Math.min(imageX, screenWidth * 0.75);

                final LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(imageX, imageY);
                logoImageView.setLayoutParams(logoParams);
                logoImageView.setImageBitmap(logo);
                logoImageView.setScaleType(ImageView.ScaleType.FIT_START);
            }

            else
                logoImageView.setVisibility(GONE);

            if (hasLogoText) {
                // The logo text is localized, drawn in the current foreground color, and made bold
                // on top of the view's existing typeface.
                logoTextView.setText(passData.localize(passData.passJson.getString("logoText")));
                logoTextView.setTextColor(foregroundColor);
                Typeface logoTypeFace = logoTextView.getTypeface();
                logoTextView.setTypeface(logoTypeFace, Typeface.BOLD);
            }

            else
                logoTextView.setVisibility(GONE);

            // Header fields

            if (hasHeaderFields)
                for (int i = headerFieldsJson.length() - 1; i >= 0; i--) {
                    // Fields are added from last to first, so the pass's last header field becomes
                    // the first child of the container; each field still reports its own index i
                    // to removeMatching.
                    JSONObject jsonField = headerFieldsJson.getJSONObject(i);
                    // Header fields wrap their content at 16 sp with right gravity unless
                    // textAlignment says otherwise.
                    headerFieldsContainer.addView(
                            createSecondaryField(
                                    jsonField,
                                    16,
                                    0,
                                    Gravity.RIGHT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "headerFields", i),
                                    FieldStyle.HEADER,
                                    PassType.IGNORE
                            )
                    );
                }
        }

        catch (Exception e) {
            // An exception here stops the remaining header work, but the calling build method
            // carries on with the other sections.
            PassUtils.logError(e);
        }
    }

    /**
     * Lays out a store card: header, a center-cropped strip, a large primary value, secondary and
     * auxiliary fields in one row, and the barcode on its own background drawable.
     */
    private void buildStoreCard() {
        CachedViewHolder cvHolder;
        View    cachedView;
        cvHolder = new CachedViewHolder(this, passData.info, "");
        cachedView = cvHolder.getCachedView();

        if (PassStack.detachView(cachedView, 6) != null)
            addView(PassStack.detachView(cachedView, 5));

        else {
            passView = LayoutInflater.from(getContext()).inflate(R.layout.layout_store_card, null);
            RelativeLayout container = (RelativeLayout)passView.findViewById(R.id.passContainer);
            passView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, passHeight));

            passBackground = (ImageView)passView.findViewById(R.id.passBackground);
            passBackgroundShadow = (ImageView)passView.findViewById(R.id.passBackgroundShadow);

            Drawable border = ContextCompat.getDrawable(getContext(), getDrawableResourceId());
            border.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            passBackground.setBackground(border);

            try {
                JSONObject styleObject = passData.getStyleObject();
                LinearLayout headerLayout = (LinearLayout)passView.findViewById(R.id.headerLayout);
                addHeaderFields(headerLayout);

                Bitmap stripImage = passData.getStrip();

                if (stripImage != null) {
                    ImageView stripImageView = (ImageView)passView.findViewById(R.id.stripImageView);
                    RelativeLayout.LayoutParams stripImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().widthPixels / 2.537));
                    stripImageView.setImageBitmap(stripImage);
                    stripImageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
                    stripImageView.setLayoutParams(stripImageParams);
                }

                JSONArray primarysJson  = styleObject.has("primaryFields") ? styleObject.getJSONArray("primaryFields") : new JSONArray();

                if (primarysJson.length() > 0) {
                    LinearLayout primaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.primaryFieldsContainer);
                    JSONObject jsonField = primarysJson.getJSONObject(0);
                    // As for coupons, a strip gives a white 64 sp value across the full width and
                    // no strip gives a 64 sp value in the foreground color; the 70 and 0.0
                    // arguments are not used.
                    primaryFieldsContainer.addView(
                            createSecondaryField(
                                    jsonField,
                                    70,
                                    0.0f,
                                    Gravity.LEFT,
                                    NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "primaryFields", 0),
                                    stripImage != null ? FieldStyle.PRIMARY_WITH_STRIPE : FieldStyle.PRIMARY,
                                    PassType.STORE_CARD
                            )
                    );
                }

                FieldEntry[] extraFields = collectExtraFields(styleObject);

                if (extraFields != null) {
                    LinearLayout auxilaryFieldsContainer = (LinearLayout)passView.findViewById(R.id.auxilaryFieldsContainer);

                    for (int i = 0; i < extraFields.length; i++) {
                        JSONObject  jsonField = extraFields[i].json;
                        float weight = i == extraFields.length - 1 ? 0.0f : 1.0f;
                        int gravity  = i == extraFields.length - 1 ? Gravity.LEFT : Gravity.LEFT;
                        auxilaryFieldsContainer.addView(
                                createSecondaryField(
                                        jsonField,
                                        20,
                                        weight,
                                        gravity,
                                        NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, extraFields[i].section, extraFields[i].index),
                                        FieldStyle.SECONDARY,
                                        PassType.STORE_CARD
                                )
                        );
                    }
                }

                LinearLayout barcodeContainer = (LinearLayout)passView.findViewById(R.id.barcodeContainer);
                // Only store cards set this background on the barcode container, before addBarcode
                // fills it.
                barcodeContainer.setBackgroundResource(R.drawable.barcode_background);
                addBarcode(barcodeContainer);
                passView.setTag(R.id.view_hash, cvHolder.getCacheKey());
                DrawerCache.getInstance().putView(cvHolder.getCacheKey(), passView);
            }

            catch (Exception e) {
                PassUtils.logError(e);
            }

            addView(passView);
        }
    }

    /**
     * Build a hash of the pass type, identifiers and update date, combined with the given strings.
     * @param   passData    -   The pass data, parsed from the JSON manifest
     * @return              -   The hash
     */
    public static String buildPassHash(pass.PassData passData, String layoutVariant, String parentTag) {
        // The parts are joined without separators in this fixed order and hashed with SHA-256, so
        // a pass whose updatedDate changes gets a different hash.
        return PassUtils.sha256Hex(passData.passStyle + layoutVariant + passData.passTypeIdentifier + passData.serialNumber + PassUtils.formatHttpDate(passData.updatedDate) + parentTag);
    }

    /**
     * Pairs a field's JSON with the section it came from and its index there, so a merged row can
     * still pass the original position to removeMatching.
     */
    class FieldEntry {
        public String   section;
        public JSONObject json;
        public int          index;

        FieldEntry(String s, JSONObject j, int i) {
            section    = s;
            json       = j;
            index      = i;
        }
    }

    /**
     * Concatenates secondaryFields and then auxiliaryFields: two secondary and one auxiliary field
     * give [secondary 0, secondary 1, auxiliary 0]. It returns null when both are absent or empty
     * and also when any read throws, so callers then show neither section.
     */
    private FieldEntry[] collectExtraFields(JSONObject styleObject) {
        try {
            int count1 = 0;
            JSONArray secondaryJSONArray = null;

            if (styleObject.has("secondaryFields")) {
                secondaryJSONArray = styleObject.getJSONArray("secondaryFields");
                count1 = secondaryJSONArray.length();
            }

            int count2 = 0;
            JSONArray auxiliaryJSONArray = null;

            if (styleObject.has("auxiliaryFields")) {
                auxiliaryJSONArray = styleObject.getJSONArray("auxiliaryFields");
                count2 = auxiliaryJSONArray.length();
            }

            int totalCount = count1 + count2;

            if (totalCount == 0)
                return null;

            // The total is known up front, so the two loops fill every slot exactly once and count
            // ends equal to totalCount.
            FieldEntry[] fields = new FieldEntry[totalCount];
            int count = 0;

            for (int i = 0; i < count1; i++) {
                fields[count]      = new FieldEntry("secondaryFields", secondaryJSONArray.getJSONObject(i), i);
                count++;
            }

            for (int i = 0; i < count2; i++) {
                fields[count] = new FieldEntry("auxiliaryFields", auxiliaryJSONArray.getJSONObject(i), i);
                count++;
            }

            return fields;
        }

        catch (Exception e) {
            return null;
        }
    }

// =============================================================================================
// Helpers

    private int parseColor(String value, int def) {
        // Null, or any string that does not start with 'rgb' or '#' after trimming surrounding
        // spaces, returns def.
        if (value == null)
            return def;

        value = value.trim();

        if (value.startsWith("rgb"))
            return parseRgbColor(value, def);

        if (value.startsWith("#"))
            return parseHexColor(value, def);

        return def;
    }

    private int parseHexColor(String value, int def) {
        try {
            // Color.parseColor accepts #RRGGBB and #AARRGGBB; any other length or an invalid digit
            // throws IllegalArgumentException, and def is returned.
            return Color.parseColor(value);
        }

        catch (IllegalArgumentException e) {
            return def;
        }
    }

    private int parseRgbColor(String value, int def) {
        // Only 'rgb(' forms match, with spaces allowed after 'rgb', after '(', after each comma
        // and before ')'; 'rgba(...)' or a space before a comma falls through to def. 'rgb(255,
        // 128, 0)' yields 0xFFFF8000.
        Pattern regExp = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher m      = regExp.matcher(value);

        if (m.matches()) {
            int alpha = 0xFF;
            int red   = Integer.parseInt(m.group(1));
            int green = Integer.parseInt(m.group(2));
            int blue  = Integer.parseInt(m.group(3));

            // Alpha is always fully opaque, and the three components are used as parsed, without
            // clamping to 0 to 255.
            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        }

        return def;
    }

    /**
     * Alternates the barcode container and its image between two enlarged sizes, each computed
     * from the original ViewSpec so repeated taps do not compound. The first tap applies the 1.30
     * and 1.15 pair, the next the larger per-shape ratio.
     */
    protected void toggleBarcodeSize(View barcodeView, ViewSpec viewSpec) {
        ImageView imageView = null;

        // Find the first ImageView child
        for (int i = 0; i < ((ViewGroup) barcodeView).getChildCount(); i++) {
            View checkView = ((ViewGroup) barcodeView).getChildAt(i);

            if (checkView instanceof ImageView) {
                imageView = (ImageView)checkView;
                break;
            }
        }

        // Without an ImageView child nothing is resized and barcodeEnlarged is not flipped.
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = barcodeView.getLayoutParams();
            ViewGroup.LayoutParams barcodeImageViewLayoutParams = imageView.getLayoutParams();

            double xRat;

            // Square barcodes, the fixed 140 by 140 ones, grow slightly less than scaled barcodes
            // when enlarged.
            if (viewSpec.square)
                xRat = 1.55;
            else
                xRat = 1.65;

            double yRat = xRat;

            if (barcodeEnlarged) {
                // The container scales from the ViewSpec size while the image scales from
                // viewSpec.imageWidth/imageHeight, the image's own size. For a 140 by 140
                // square spec the container becomes 217 and the image's width factor is 1.40.
                layoutParams.width = (int) Math.round((double) viewSpec.width * xRat);
                layoutParams.height = (int) Math.round((double) viewSpec.height * yRat);
                barcodeImageViewLayoutParams.height = (int) Math.round((double) viewSpec.imageHeight * (yRat - 0.15));
                barcodeImageViewLayoutParams.width = (int) Math.round((double) viewSpec.imageWidth * (xRat - 0.15));
                barcodeEnlarged = false;
            } else {
                // A 400 by 200 px spec gives a 520 by 260 container and a 460 by 230 image; the
                // following tap, for a non-square spec, gives 660 by 330 and 600 by 300.
                layoutParams.width = (int) Math.round((double) viewSpec.width * 1.30);
                layoutParams.height = (int) Math.round((double) viewSpec.height * 1.30);
                barcodeImageViewLayoutParams.height = (int) Math.round((double) viewSpec.imageHeight * 1.15);
                barcodeImageViewLayoutParams.width = (int) Math.round((double) viewSpec.imageWidth * 1.15);
                barcodeEnlarged = true;
            }

            // Both views keep their existing LayoutParams objects, now changed; setting them again
            // requests a new layout pass.
            imageView.setLayoutParams(barcodeImageViewLayoutParams);
            barcodeView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Drops listeners and references, so the drawer ignores taps and no longer holds the pass or
     * the fragment manager; until setPassData or reloadPass supplies a pass again, refresh only
     * logs an error.
     */
    public void release() {
        setOnClickListener(null);

        if (closeButton != null) {
            try {
                closeButton.setOnClickListener(null);

                ViewGroup parent = (ViewGroup)closeButton.getParent();
                // The cast and removal need an attached button; without a parent the call throws
                // and is logged, and the reference is cleared either way.
                parent.removeView(closeButton);
            }

            catch (Exception e) {
                PassUtils.logError(e);
            }

            closeButton = null;
        }

        passData        = null;
        fragmentManager = null;
    }

    /**
     * Setup shared by both constructors: subscribes to EventBus, draws through a hardware layer,
     * and fixes the sizes every build method uses.
     */
    public void init() {
        org.greenrobot.eventbus.EventBus.getDefault().register(PassDrawer.this);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        screenWidth     = getResources().getDisplayMetrics().widthPixels;
        // A 1080 px wide screen gives a passHeight of 1458; the cast drops any fraction.
        passHeight     = (int)(screenWidth * 1.35);
        logoHeight     = PassUtils.dpToPxInt(getContext(), 60);

        // A tap on the drawer that no child consumes, such as a tap outside the barcode container,
        // is forwarded to AppWallet.groupPagerDialog when that field is set.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppWallet.groupPagerDialog != null)
                    AppWallet.groupPagerDialog.onPageClick(null);
            }
        });
    }

    public int spToPixels(float sp) {
        // Uses the display's scaled density, so the user's font-size setting changes the result,
        // and the cast truncates, so 9.6 px becomes 9.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Builds a primary field whose size, colors, width and label placement come from a table keyed
     * by field style and pass type rather than from arguments. The branches are tested in order,
     * so the event-ticket strip case must stay ahead of the general PRIMARY_WITH_STRIPE case,
     * which keeps the label.
     */
    public LinearLayout createPrimaryField(JSONObject jsonField, boolean showMarker, FieldStyle fieldStyle, PassType passType) {
        LinearLayout layout = new LinearLayout(getContext());

        try {
            // labelColor here is a local that shadows the field; each branch copies
            // this.labelColor or chooses white explicitly.
            int textSize = 20, labelTextSize = 20, labelColor, valueColor;
            int labelLineCount = 1;
            float weight = 1.0f;
            int gravity = Gravity.LEFT;
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;

            boolean hasLabel = true, labelUpperCase = false, labelTop = false;

            if (fieldStyle == FieldStyle.PRIMARY_WITH_STRIPE && passType == PassType.EVENT_TICKET) {
                labelColor = Color.WHITE;
                valueColor = Color.WHITE;
                textSize   = 64;
                weight     = 0.0f;
                width      = LinearLayout.LayoutParams.MATCH_PARENT;
                hasLabel   = false;
            }

            else
                if (fieldStyle == FieldStyle.PRIMARY_WITH_BG && passType == PassType.EVENT_TICKET) {
                    labelColor = this.labelColor;
                    valueColor = this.foregroundColor;
                    textSize   = 36;
                    labelTextSize  = 9;
                    labelTop   = true;
                    labelUpperCase = true;
                }

                else
                    if (fieldStyle == FieldStyle.PRIMARY && passType == PassType.EVENT_TICKET) {
                        labelColor = this.labelColor;
                        valueColor = this.foregroundColor;
                        textSize   = 36;
                        labelTextSize  = 9;
                        labelTop   = true;
                        labelUpperCase = true;
                    }

                    else
                        if (fieldStyle == FieldStyle.PRIMARY_WITH_THUMB && passType == PassType.GENERIC) {
                            labelColor = this.labelColor;
                            valueColor = this.foregroundColor;
                            textSize   = 40;
                            labelTextSize  = 9;
                            labelTop   = true;
                            labelUpperCase = true;
                            labelLineCount = 2;
                        }

                        else
                            if (fieldStyle == FieldStyle.PRIMARY_WITH_STRIPE) {
                                labelColor = Color.WHITE;
                                valueColor = Color.WHITE;
                                textSize   = 64;
                                weight     = 0.0f;
                                width      = LinearLayout.LayoutParams.MATCH_PARENT;
                            }

                            else
                                if (fieldStyle == FieldStyle.PRIMARY && (passType == PassType.COUPON || passType == PassType.STORE_CARD)) {
                                    labelColor = this.foregroundColor;
                                    valueColor = labelColor;
                                    textSize   = 64;
                                    weight     = 0.0f;
                                    width      = LinearLayout.LayoutParams.MATCH_PARENT;
                                }

                                else {
                                // Any other combination, such as PRIMARY on a generic or boarding
                                // pass, keeps the 20 sp sizes, weight 1, a single line and the
                                // label below the value.
                                labelColor = this.labelColor;
                                valueColor = this.foregroundColor;
                            }

            LinearLayout.LayoutParams navigationLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            navigationLayoutParams.weight = weight;

            // Coupons ignore textAlignment and stay left-aligned; for other types a natural
            // alignment maps to left and an unknown value keeps left.
            if (passType != PassType.COUPON && jsonField.has("textAlignment")) {
                switch (jsonField.getString("textAlignment")) {
                    case "PKTextAlignmentNatural": gravity = Gravity.LEFT; break;
                    case "PKTextAlignmentLeft":    gravity = Gravity.LEFT; break;
                    case "PKTextAlignmentCenter":  gravity = Gravity.CENTER; break;
                    case "PKTextAlignmentRight":   gravity = Gravity.RIGHT; break;
                }
            }

            navigationLayoutParams.gravity = gravity;
            navigationLayoutParams.leftMargin = PassUtils.dpToPxInt(getContext(), 4);
            layout.setLayoutParams(navigationLayoutParams);

            // Create layout to hold the marker view

            RelativeLayout debugMarkersLayout = new RelativeLayout(getContext());
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            debugMarkersLayout.setLayoutParams(layoutParams);

            LinearLayout fieldValueContainer = new LinearLayout(getContext());
            LinearLayout.LayoutParams fieldValueLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldValueContainer.setLayoutParams(fieldValueLayoutParams);
            fieldValueContainer.setOrientation(LinearLayout.VERTICAL);
            // The shared id lets getMarker's alignment rules find this container; it only has to
            // be unique within its RelativeLayout parent.
            fieldValueContainer.setId(R.id.field_container_id);

            // With a marker the container gains 12 dp of side and 6 dp of vertical padding, and
            // the overlay covers that padding too.
            if (showMarker)
                fieldValueContainer.setPadding(PassUtils.dpToPxInt(getContext(), 12), PassUtils.dpToPxInt(getContext(), 6), PassUtils.dpToPxInt(getContext(), 12), PassUtils.dpToPxInt(getContext(), 6));

            AutoResizeTextView valueView = new AutoResizeTextView(getContext());
            // The value row is exactly one text size tall, textSize sp in pixels, and the
            // auto-resizing view may shrink the text to as little as 8 sp.
            LinearLayout.LayoutParams valueParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spToPixels(textSize));
            valueParams.bottomMargin = 0;
            valueParams.topMargin    = 0;
            valueParams.gravity = Gravity.CENTER_VERTICAL;
            valueView.setText(PassUtils.formatFieldValue(passData, jsonField));
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            valueView.setTextColor(valueColor);
            valueView.setMaxLines(labelLineCount);
            // Only the generic-with-thumbnail style allows two lines; every other style is
            // single-line.
            valueView.setSingleLine(labelLineCount == 1);

            valueView.setMinTextSize(spToPixels(8));
            valueView.setLayoutParams(valueParams);
            valueView.setGravity(gravity);
            valueView.setEllipsize(null);

            TextView labelView = new TextView(getContext());

            if (hasLabel) {
                try {
                    // A missing label throws JSONException, which the catch below turns into a
                    // field without a label instead of a failed field.
                    String labelText = passData.localize(jsonField.getString("label"));

                    if (labelUpperCase)
                        labelText = labelText.toUpperCase();

                    LinearLayout.LayoutParams labelParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    labelView.setPadding(0, PassUtils.dpToPxInt(getContext(), -1), 0, 0);
                    labelView.setText(labelText);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                    labelView.setMaxLines(1);
                    labelView.setTextColor(labelColor);
                    labelView.setSingleLine(true);
                    labelView.setLayoutParams(labelParams);
                    labelView.setTypeface(null, Typeface.NORMAL);
                    labelView.setGravity(gravity);
                }

                catch (JSONException e) {
                    hasLabel = false;
                }
            }

            // Event-ticket and generic-with-thumbnail styles put the label above the value; all
            // other styles put it below.
            if (labelTop) {
                if (hasLabel)
                    fieldValueContainer.addView(labelView);

                fieldValueContainer.addView(valueView);
            }

            else {
                fieldValueContainer.addView(valueView);

                if (hasLabel)
                    fieldValueContainer.addView(labelView);
            }

            debugMarkersLayout.addView(fieldValueContainer);

            // Added after the container, so the overlay draws on top of it.
            if (showMarker)
                debugMarkersLayout.addView(getMarker());

            layout.addView(debugMarkersLayout);
        }

        catch (Exception e) {
            PassUtils.logError(e);
        }

        return layout;
    }

    public View getView() {
        return passView;
    }

    /**
     * Builds a label-over-value field for header, secondary and auxiliary rows; the four primary
     * styles go to createPrimaryField, which ignores textSize, weight and gravity.
     */
    public LinearLayout createSecondaryField(JSONObject jsonField, int textSize, float weight, int gravity, boolean showMarker, FieldStyle fieldStyle, PassType passType) {
        LinearLayout layout = new LinearLayout(getContext());

        switch (fieldStyle) {
            case PRIMARY_WITH_STRIPE: case PRIMARY:
            case PRIMARY_WITH_BG:     case PRIMARY_WITH_THUMB:
                return createPrimaryField(jsonField, showMarker, fieldStyle, passType);
        }

        try {
            // Weight 0 means the field wraps its content; any other weight sets width 0, so
            // LinearLayout shares the row's spare width by weight. Two weight-1 fields next to a
            // wrapping one split what it leaves equally.
            int width = weight == 0.0f ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
            LinearLayout.LayoutParams navigationLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            navigationLayoutParams.weight = weight;

            // A natural alignment keeps the given gravity
            if (jsonField.has("textAlignment")) {
                switch (jsonField.getString("textAlignment")) {
                    case "PKTextAlignmentLeft":    gravity = Gravity.LEFT; break;
                    case "PKTextAlignmentCenter":  gravity = Gravity.CENTER; break;
                    case "PKTextAlignmentRight":   gravity = Gravity.RIGHT; break;
                }
            }

            navigationLayoutParams.gravity = gravity;
            navigationLayoutParams.leftMargin = PassUtils.dpToPxInt(getContext(), 4);
            layout.setLayoutParams(navigationLayoutParams);

            // Create layout to hold the marker view

            RelativeLayout debugMarkersLayout = new RelativeLayout(getContext());
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            debugMarkersLayout.setLayoutParams(layoutParams);

            LinearLayout fieldValueContainer = new LinearLayout(getContext());
            RelativeLayout.LayoutParams fieldValueLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                fieldValueContainer.setOrientation(LinearLayout.VERTICAL);
            fieldValueContainer.setId(R.id.field_container_id);

            if (showMarker)
                fieldValueContainer.setPadding(PassUtils.dpToPxInt(getContext(), 12), PassUtils.dpToPxInt(getContext(), 6), PassUtils.dpToPxInt(getContext(), 12), PassUtils.dpToPxInt(getContext(), 6));

            TextView labelView = new TextView(getContext());
            LinearLayout.LayoutParams labelParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelView.setPadding(0, PassUtils.dpToPxInt(getContext(), -1), 0, 0);

            // A missing label becomes a single space, which keeps a label line of the same height
            // so values line up with labeled neighbours.
            if (jsonField.has("label"))
                labelView.setText(passData.localize(jsonField.getString("label")).toUpperCase());
            else
                labelView.setText(" ");

            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            labelView.setMaxLines(1);
            labelView.setTextColor(labelColor);
            labelView.setSingleLine(true);
            labelView.setLayoutParams(labelParams);
            labelView.setTypeface(null, Typeface.BOLD);
            labelView.setGravity(gravity);
            fieldValueContainer.addView(labelView);

            AutoResizeTextView valueView = new AutoResizeTextView(getContext());
            LinearLayout.LayoutParams valueParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueParams.gravity = Gravity.CENTER_VERTICAL;
            valueView.setText(PassUtils.formatFieldValue(passData, jsonField));
            valueView.setPadding(0, PassUtils.dpToPxInt(getContext(), -2), 0, 0);
            valueView.setMaxLines(1);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // Only GENERIC_WITH_WHITE overrides the value color; every other style uses
            // foregroundColor, while the label always uses labelColor.
            valueView.setTextColor(fieldStyle == FieldStyle.GENERIC_WITH_WHITE ? Color.WHITE : foregroundColor);
            valueView.setMaxLines(1);
            valueView.setLayoutParams(valueParams);
            valueView.setGravity(gravity);
            valueView.setEllipsize(null);
            fieldValueContainer.addView(valueView);

            debugMarkersLayout.addView(fieldValueContainer);

            if (showMarker)
                debugMarkersLayout.addView(getMarker());

            layout.addView(debugMarkersLayout);
        }

        catch (Exception e) {
            PassUtils.logError(e);
        }

        return layout;
    }

    /**
     * Builds the same label-over-value field as createSecondaryField, but with a 9 sp label, a
     * plain TextView value that does not resize, and the container pinned inside its
     * RelativeLayout by the final gravity; the boarding-pass primary fields use it.
     */
    public LinearLayout createFieldView(JSONObject jsonField, int textSize, float weight, int gravity, boolean showMarker) {
        LinearLayout layout = new LinearLayout(getContext());

        try {
            int width = weight == 0.0f ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
            LinearLayout.LayoutParams navigationLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            navigationLayoutParams.weight = weight;

            // A natural alignment keeps the given gravity
            if (jsonField.has("textAlignment")) {
                switch (jsonField.getString("textAlignment")) {
                    case "PKTextAlignmentLeft":    gravity = Gravity.LEFT; break;
                    case "PKTextAlignmentCenter":  gravity = Gravity.CENTER; break;
                    case "PKTextAlignmentRight":   gravity = Gravity.RIGHT; break;
                }
            }

            navigationLayoutParams.gravity = gravity;
            navigationLayoutParams.leftMargin = PassUtils.dpToPxInt(getContext(), 4);
            layout.setLayoutParams(navigationLayoutParams);

            // Create layout to hold the marker view

            RelativeLayout debugMarkersLayout = new RelativeLayout(getContext());
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            debugMarkersLayout.setLayoutParams(layoutParams);

            LinearLayout fieldValueContainer = new LinearLayout(getContext());
            RelativeLayout.LayoutParams fieldValueLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Matches exact gravity constants: left, right and center add a positioning rule, and
            // any other value, such as combined flags, adds none.
            switch (gravity) {
                case Gravity.RIGHT: fieldValueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); break;
                case Gravity.CENTER: fieldValueLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); break;
                case Gravity.LEFT: fieldValueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            fieldValueContainer.setLayoutParams(fieldValueLayoutParams);
            fieldValueContainer.setOrientation(LinearLayout.VERTICAL);
            fieldValueContainer.setId(R.id.field_container_id);

            if (showMarker)
                fieldValueContainer.setPadding(PassUtils.dpToPxInt(getContext(), 12), PassUtils.dpToPxInt(getContext(), 6), PassUtils.dpToPxInt(getContext(), 12), PassUtils.dpToPxInt(getContext(), 6));

            TextView labelView = new TextView(getContext());
            LinearLayout.LayoutParams labelParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelView.setPadding(0, PassUtils.dpToPxInt(getContext(), -1), 0, 0);

            if (jsonField.has("label"))
                labelView.setText(passData.localize(jsonField.getString("label")).toUpperCase());
            else
                labelView.setText(" ");

            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            labelView.setMaxLines(1);
            labelView.setTextColor(labelColor);
            labelView.setSingleLine(true);
            labelView.setLayoutParams(labelParams);
            labelView.setTypeface(null, Typeface.BOLD);
            labelView.setGravity(gravity);
            fieldValueContainer.addView(labelView);

            TextView valueView = new TextView(getContext());
            LinearLayout.LayoutParams valueParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueParams.gravity = Gravity.CENTER_VERTICAL;
            valueView.setText(PassUtils.formatFieldValue(passData, jsonField));
            valueView.setPadding(0, PassUtils.dpToPxInt(getContext(), -2), 0, 0);
            valueView.setMaxLines(1);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            valueView.setTextColor(foregroundColor);
            valueView.setMaxLines(1);
            valueView.setLayoutParams(valueParams);
            valueView.setGravity(gravity);
            valueView.setEllipsize(null);
            fieldValueContainer.addView(valueView);

            debugMarkersLayout.addView(fieldValueContainer);

            if (showMarker)
                debugMarkersLayout.addView(getMarker());

            layout.addView(debugMarkersLayout);
        }

        catch (Exception e) {
            PassUtils.logError(e);
        }

        return layout;
    }

    /**
     * Rebuilds the drawer from passData: removes the old children, recomputes colors from
     * pass.json, runs the builder for the pass style and wires the barcode tap. Any exception,
     * including one from a null passData, is logged and leaves whatever was added so far.
     */
    public void refresh() {
        try {
            removeAllViews();
            // Colors are set before building because the builders and field factories read them;
            // an event ticket with a background image replaces the background color again.
            applyColors(false);

            switch (passData.info.passStyle) {
                case "boardingPass":
                    buildBoardingPass(); break;
                case "eventTicket":
                    // An event ticket with a thumbnail or a background image uses the background
                    // layout; only when both are null does it get the strip layout.
                    if (passData.getThumbnail() != null || passData.getBackground() != null)
                        buildEventTicket();
                    else
                        buildEventStrip();
                    break;
                case "coupon":
                    buildCoupon(); break;
                case "storeCard":
                    buildStoreCard(); break;
                // Any style not named above, including an unknown one, is laid out as a generic
                // pass.
                default:
                    buildGeneric(); break;
            }

            // findViewById searches the whole drawer, including a reused cached view; if no
            // barcode container exists, the next call throws and the catch logs it.
            barcodeView = findViewById(R.id.barcodeContainer);

            barcodeView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // v is the container itself, whose tag addBarcode set to its ViewSpec.
                            ViewSpec viewSpec = (ViewSpec)v.getTag();
                            toggleBarcodeSize(barcodeView, viewSpec);

                            // All cached views are dropped after every size change, so later
                            // builds inflate afresh instead of reusing a view from the cache.
                            DrawerCache.getInstance().clearViews();
                        }
                    }
            );
        }

        catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Receives app-wide Event posts on the main thread; only UPDATE_PASS_DRAWER events whose
     * StringPair holds this drawer's type identifier first and serial number second lead to a
     * reload.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event e) {
        if (e.eventName.equals("UPDATE_PASS_DRAWER")) {
            // Any payload under this event name has to be a StringPair, or the cast throws.
            StringPair data = (StringPair)e.data;

            if (data.first.equals(passTypeIdentifier) && data.second.equals(serialNumber)) {
                PassUtils.postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        reloadPass();
                    }
                }, 0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reloads the pass named by serialNumber and passTypeIdentifier from storage, and rebuilds the
     * drawer only when both the Realm lookup and loadSavedPass succeed; otherwise the current
     * views stay as they are.
     */
    public void reloadPass() {
        passLoaded = false;

        // Returns early only when both identifiers are null; with just one set, the query still
        // runs and matches on the null value.
        if (serialNumber == null && passTypeIdentifier == null)
            return;

        // The Realm instance is opened and closed within this call, and only whether a matching
        // Pass exists is kept, so no Realm object outlives the closed instance.
        Realm realm    = Realm.getDefaultInstance();
        passLoaded = realm.where(Pass.class).equalTo("serialNumber", serialNumber).equalTo("passTypeIdentifier", passTypeIdentifier).findFirst() != null;

        realm.close();

        if (passLoaded) {
            // passData is replaced before loadSavedPass runs, so after a failed load the drawer
            // holds the new parser rather than the previous one.
            passData = new PassParser();
            passLoaded = passData.loadSavedPass(passTypeIdentifier, serialNumber);

            if (passLoaded)
                refresh();
        }
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setPassData(PassParser passParser) {
        // The identifiers must match the values that onEvent and reloadPass compare against.
        serialNumber       = passParser.info.serialNumber;
        passTypeIdentifier = passParser.info.passTypeIdentifier;
        passData           = passParser;
        // refresh runs immediately, so the parser passed in must already hold its pass.json and
        // info.
        refresh();
    }

    /**
     * Opens the back-side dialog at most once: the flag is set before showing, so even a failed
     * show blocks later calls until backSideShowing is set to false from outside this class.
     */
    public void showBackSide() {
        if (!backSideShowing)
            try {
                backSideShowing = true;
                BackSideDialog bsd = new BackSideDialog();
                bsd.setPass(serialNumber, passTypeIdentifier);
                bsd.passDrawer = this;
                // Falls back to the activity's support fragment manager, so setActivity is needed
                // whenever fragmentManager is null; a null activity throws here and the catch logs
                // it.
                bsd.show(fragmentManager == null ? activity.getSupportFragmentManager() : fragmentManager, "BACK_SIDE_DIALOG");
            }

            catch (Exception e) {
                PassUtils.logError(e);
            }
    }

    /**
     * Works like showBackSide, but also sets the global PassParser.skipImages flag, records a pass
     * event, and stores a bitmap of passView in AppWallet.passSnapshot before showing. With no try
     * block, a failure reaches the caller after backSideShowing is already true.
     */
    public void showBackSideWithTracking() {
        if (!backSideShowing) {
            backSideShowing  = true;
            PassParser.skipImages = true;
            PassEvent.insertEventForPass(21, passTypeIdentifier, serialNumber);
            BackSideDialog bsd = new BackSideDialog();
            bsd.setPass(serialNumber, passTypeIdentifier);
            bsd.passDrawer = this;

            AppWallet.passSnapshot = PassUtils.captureViewBitmap(passView);
            bsd.show(fragmentManager == null ? activity.getSupportFragmentManager() : fragmentManager, "BACK_SIDE_DIALOG");
        }
    }

    /**
     * Sets the identifiers and loads the pass from storage through reloadPass; unlike setPassData,
     * the caller supplies no parsed pass.
     */
    public void setPassIdentifiers(String serialNumber, String passTypeIdentifier) {
        this.serialNumber       = serialNumber;
        this.passTypeIdentifier = passTypeIdentifier;
        reloadPass();
    }
}
