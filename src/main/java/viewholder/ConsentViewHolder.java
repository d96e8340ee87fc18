/*
 * Fills a consent prompt layout from either a Consent or a ConsentModel: title, HTML message,
 * optional image, secondary message, and refuse and accept buttons. Each source has a plain
 * consent binding and a system-permission binding. The system-permission binding shows an image
 * picked by API level and hides the refuse button except in some location cases. Every binding
 * first sets visibility, then applies the brand color, then fills texts, and returns this so
 * callers can chain the click-listener setters and enableLinkMovement.
 */
package viewholder;

import ai.cyrifen.sdk.R;
import ai.cyrifen.sdk.core.Consent;
import ai.cyrifen.sdk.data.models.ConsentModel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import consent.AndroidVersion;

import sdk.enums.ConsentType;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsentViewHolder extends BaseViewHolder {
    public AppCompatTextView titleView;
    public AppCompatTextView messageView;
    public AppCompatImageView imageView;
    public AppCompatTextView secondaryMessageView;
    public View negativeButtonContainer;
    public View noButtonNegativeContainer;
    public AppCompatTextView negativeButton;
    public AppCompatButton positiveButton;

    public ConsentViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Runs from the base constructor, before any subclass field initializer. A view of the wrong
     * type throws ClassCastException here, and an id missing from the layout leaves its field
     * null.
     */
    @Override
    public void bindViews() {
        titleView = (AppCompatTextView) findView(R.id.title);
        messageView = (AppCompatTextView) findView(R.id.message_1);
        imageView = (AppCompatImageView) findView(R.id.image_1);
        secondaryMessageView = (AppCompatTextView) findView(R.id.message_2);
        negativeButtonContainer = findView(R.id.container_button_negative);
        noButtonNegativeContainer = findView(R.id.container_no_button_negative);
        negativeButton = (AppCompatTextView) findView(R.id.button_negative);
        positiveButton = (AppCompatButton) findView(R.id.button_positive);
    }

    private void setImageVisible(boolean visible) {
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSecondaryMessageVisible(boolean visible) {
        secondaryMessageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Exactly one of the two containers is visible: the refuse-button container or its no-button
     * replacement.
     */
    private void setNegativeButtonsVisible(boolean visible) {
        negativeButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        noButtonNegativeContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showDefaultLayout() {
        setImageVisible(false);
        setSecondaryMessageVisible(false);
        setNegativeButtonsVisible(true);
    }

    private void showSystemPermissionLayout() {
        setImageVisible(true);
        setSecondaryMessageVisible(false);
        setNegativeButtonsVisible(false);
    }

    /**
     * The secondary message gets only the link color; its plain text color stays as the layout
     * sets it.
     */
    private void applyBrandColor(@ColorInt int color) {
        titleView.setTextColor(color);
        titleView.setLinkTextColor(color);
        messageView.setLinkTextColor(color);
        secondaryMessageView.setLinkTextColor(color);
        positiveButton.setBackgroundColor(color);
    }

    /**
     * Fills the system-permission layout from a ConsentModel. The message has its placeholder
     * substituted and its images stripped, the image is chosen by API level, and the refuse button
     * reappears only for location consents.
     */
    private ConsentViewHolder bindSystemPermissionModel(ConsentModel consentModel) {
        showSystemPermissionLayout();

        int brandColor = parseBrandColour(consentModel);
        applyBrandColor(brandColor);

        titleView.setText(consentModel.getTitle());

        String message = consentModel.getMessage();
        Log.d("ALEX", "consentType = " + consentModel.getType());
        Log.d("ALEX", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R));

        // On R and later, a background-location message's literal placeholder
        // $permissionoptionlabel$ is replaced with the label that
        // PackageManager.getBackgroundPermissionOptionLabel returns.
        if (consentModel.getType() == ConsentType.BACKGROUND_LOCATION && AndroidVersion.isAtLeastR()) {
            Log.d("ALEX", "-- Replacing $permissionoptionlabel$ in " + message);
            Log.d("ALEX", "with " + itemView.getContext().getPackageManager().getBackgroundPermissionOptionLabel());
            message = message.replace(
                    "$permissionoptionlabel$",
                    itemView.getContext().getPackageManager().getBackgroundPermissionOptionLabel()
            );
        }

        // The text uses the substituted message, while the image below is taken from the original
        // message. The substitution touches only the placeholder, so the img tags are the same in
        // both.
        messageView.setText(toHtml(stripImages(message)));

        // Below Q, the src value of the first embedded image is decoded directly as Base64 into a
        // bitmap; if there is no image, the view keeps whatever it showed before. On R and later
        // the drawable depends on the consent type, and Q alone gets the Android 10 drawable.
        if (AndroidVersion.isPreQ()) {
            String[] imagesBase64 = extractBase64Images(consentModel.getMessage());
            if (imagesBase64.length > 0) {
                byte[] bitmapBytes = Base64.decode(imagesBase64[0], Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                imageView.setImageBitmap(bitmap);
            }
        } else if (AndroidVersion.isAtLeastR()) {
            if (consentModel.getType() == ConsentType.BACKGROUND_LOCATION) {
                imageView.setImageResource(R.drawable.android_11_permission_settings);
            } else {
                imageView.setImageResource(R.drawable.android_11_permission_dialog);
            }
        } else {
            imageView.setImageResource(R.drawable.android_10_permission_dialog);
        }

        positiveButton.setText(consentModel.getNext());

        // Undoes the hidden refuse button set by showSystemPermissionLayout and shows the refute
        // text.
        if (isBackgroundLocationConsent(consentModel)) {
            setNegativeButtonsVisible(true);
            negativeButton.setText(consentModel.getRefute());
        }

        return this;
    }

    /**
     * && binds tighter than ||, so background location counts only on R and later, while in-app
     * location counts on any API level.
     */
    private boolean isBackgroundLocationConsent(ConsentModel consentModel) {
        return consentModel.getType() == ConsentType.BACKGROUND_LOCATION && AndroidVersion.isAtLeastR()
                || consentModel.getType() == ConsentType.IN_APP_LOCATION;
    }

    /**
     * Null becomes an empty spanned text. From N on, the legacy mode flag is passed explicitly;
     * older versions use the one-argument form.
     */
    private SpannableString toHtml(String htmlString) {
        Spanned spannable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannable = Html.fromHtml(htmlString != null ? htmlString : "", Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            spannable = Html.fromHtml(htmlString != null ? htmlString : "");
        }
        return new SpannableString(spannable);
    }


    /**
     * Used for Consent. A null color falls back to the accent resource, and a non-null string that
     * Color.parseColor cannot read throws IllegalArgumentException.
     */
    private int parseBrandColor(Consent consent) {
        String brandColor = consent.getBrandColor();
        if (brandColor != null) {
            return Color.parseColor(brandColor);
        } else {
            return getColor(R.color.cyrifen_accent);
        }
    }

    /**
     * Used for ConsentModel. The value is trimmed first, so "  #FF0000 " parses, and a blank
     * string falls back to the accent resource.
     */
    private int parseBrandColour(ConsentModel consent) {
        String brandColour = consent.getBrandColour().trim();
        if (!TextUtils.isEmpty(brandColour)) {
            return Color.parseColor(brandColour);
        } else {
            return getColor(R.color.cyrifen_accent);
        }
    }

    /**
     * Removes each tag that begins exactly with <img src=" up to its first >, so a<img src="x"
     * alt="y">b becomes ab. Null becomes an empty string.
     */
    private String stripImages(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("<img src=\"[^>]*>", "");
    }

    /**
     * Collects the src value of each matching img tag in document order; callers use only the
     * first. Null input gives an empty array.
     */
    private String[] extractBase64Images(String html) {
        if (html == null) {
            return new String[0];
        }

        Pattern pattern = Pattern.compile("<img src=\"([^\"]+)\"[^>]*>");
        Matcher matcher = pattern.matcher(html);
        ArrayList<String> resultArray = new ArrayList<>();
        while (matcher.find()) {
            resultArray.add(matcher.group(1));
        }
        return resultArray.toArray(new String[0]);
    }

    /**
     * Plain consent from a Consent: no image, no secondary message, both buttons shown.
     */
    public ConsentViewHolder bindConsent(Consent consent) {
        showDefaultLayout();

        int brandColor = parseBrandColor(consent);
        applyBrandColor(brandColor);

        titleView.setText(consent.getTitle());
        messageView.setText(toHtml(consent.getDescription()));
        negativeButton.setText(consent.getButtonRefuse());
        positiveButton.setText(consent.getButtonAccept());

        return this;
    }

    /**
     * A system-permission model is handed off entirely. On the plain path the placeholder is
     * substituted as in the system path, but images are not stripped from the message.
     */
    public ConsentViewHolder bindConsentModel(ConsentModel consentModel) {
        if (consentModel.isSystemPermission()) {
            return bindSystemPermissionModel(consentModel);
        }

        showDefaultLayout();

        int brandColor = parseBrandColour(consentModel);
        applyBrandColor(brandColor);

        titleView.setText(consentModel.getTitle());

        String message = consentModel.getMessage();
        Log.d("ALEX", "consentType = " + consentModel.getType());
        Log.d("ALEX", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R));

        if (consentModel.getType() == ConsentType.BACKGROUND_LOCATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d("ALEX", "-- Replacing $permissionoptionlabel$ in " + message);
            Log.d("ALEX", "with " + itemView.getContext().getPackageManager().getBackgroundPermissionOptionLabel());
            message = message.replace(
                    "$permissionoptionlabel$",
                    itemView.getContext().getPackageManager().getBackgroundPermissionOptionLabel()
            );
        }

        messageView.setText(toHtml(message));
        negativeButton.setText(consentModel.getRefute());
        positiveButton.setText(consentModel.getAccept());

        return this;
    }

    /**
     * Consent counterpart of bindSystemPermissionModel with fewer cases. It picks only between the
     * pre-Q embedded image and the Android 10 drawable on Q and later. The refuse button stays
     * hidden, and its text is left unchanged.
     */
    public ConsentViewHolder bindSystemPermission(Consent consent) {
        showSystemPermissionLayout();

        int brandColor = parseBrandColor(consent);
        applyBrandColor(brandColor);

        titleView.setText(consent.getSystemPermissionTitle());
        messageView.setText(toHtml(stripImages(consent.getSystemPermissionDescription())));

        if (AndroidVersion.isPreQ()) {
            String[] imagesBase64 = extractBase64Images(consent.getSystemPermissionDescription());
            if (imagesBase64.length > 0) {
                byte[] bitmapBytes = Base64.decode(imagesBase64[0], Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                imageView.setImageBitmap(bitmap);
            }
        } else {
            imageView.setImageResource(R.drawable.android_10_permission_dialog);
        }

        positiveButton.setText(consent.getSystemPermissionButtonNext());

        return this;
    }

    public ConsentViewHolder setRefuseClickListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
        return this;
    }

    public ConsentViewHolder setAcceptClickListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Makes links in both message views respond to taps; without a movement method the HTML links
     * render but cannot be clicked.
     */
    public void enableLinkMovement() {
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        secondaryMessageView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
