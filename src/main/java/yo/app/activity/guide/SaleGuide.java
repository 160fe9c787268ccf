/*
 * Shows a full-version discount dialog whose image depends on the discount percentage and the
 * language. Each outcome is reported to analytics. Opening the dialog sets the sale's next time to
 * -1, which keeps GuideManager from offering it again. Cancelling reschedules the sale only when
 * the reminder box is checked. Every user path ends by finishing the step.
 */
package yo.app.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rs.lib.Logger;
import rs.lib.locale.LocaleManager;

import yo.app.AppController;
import yo.app.R;
import yo.host.Host;
import yo.host.model.options.HostPreferences;
import yo.host.model.options.OfferPreferences;

public class SaleGuide extends GuideStep {
    /**
     * Copied from the checkbox on cancel, dismiss and image tap. Only onSkipped uses it to
     * reschedule.
     */
    private boolean remindMe = false;

    /**
     * True when the next time was 0, the value GuideManager writes on a new sale. It adds the
     * _first suffix to result events.
     */
    private boolean firstSale;

    public SaleGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void performAction() {
        showSaleDialog();
    }

    private void showSaleDialog() {
        HitBuilders.EventBuilder e = new HitBuilders.EventBuilder()
                .setCategory("offers")
                .setAction("sale");
        Host.getInstance().getTracker().send(e.build());

        firstSale = OfferPreferences.getNextTime(OfferPreferences.SALE) == 0;
        // This is written as soon as the dialog is built, before any user choice. After that, only
        // onSkipped with the box checked, or a new sale in GuideManager, sets a new time.
        OfferPreferences.setNextTime(OfferPreferences.SALE, -1);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.sale_dialog_layout, null);
        long discountPercent = Host.getInstance().getAppController().getLong("discount_percent");
        ((TextView)view.findViewById(R.id.name)).setText("YoWindow - " + LocaleManager.get("Full Version"));
        ((TextView)view.findViewById(R.id.sale)).setText(LocaleManager.format("Sale! {0}% off", new String[]{"" + discountPercent}));
        ((TextView)view.findViewById(R.id.summary)).setText(LocaleManager.get("No ads, no limitations, all landscapes available"));

        final CheckBox box = (CheckBox) view.findViewById(R.id.alert_checkbox);
        box.setVisibility(View.VISIBLE);
        box.setChecked(true);
        box.setText(LocaleManager.get("Remind Me Later"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getContext());
        builder.setView(view).setCancelable(true);
        final Dialog dialog = builder.create();

        Button addButton = (Button)view.findViewById(R.id.add_button);
        addButton.setText(LocaleManager.get("Get Full Version"));
        addButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The accept button only logs, dismisses and finishes; it never opens the purchase
                // screen, and only the image does.
                sendResultEvent("accept_button");
                dialog.dismiss();
                finish();
            }
        });

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean rememberMe = box.isChecked();
                remindMe = rememberMe;
                openPurchaseScreen();
                sendResultEvent("accept_image");
                dialog.dismiss();
                finish();
            }
        });

        String path = "http://images.example/img/forever/sale" + discountPercent;
        // The language code picks the image file, with uk replaced by ru and any unlisted language
        // falling back to en. Example: discount 30 with a German locale ends in sale30/de.png.
        String language = LocaleManager.toLanguageCode(LocaleManager.getLocale());
        if("uk".equals(language)) language = "ru";
        if(!isSupportedLanguage(language)) language = "en";
        String url = path + "/" + language + ".png";
        loadSaleImage(url, imageView);
        dialog.setCanceledOnTouchOutside(true);
        // Only cancel (back or outside tap) reaches onSkipped and its rescheduling. Button or
        // image dismissal finishes without it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                remindMe = box.isChecked();
                onSkipped();
            }
        });

        // Runs after every close and records the box again, but does not reschedule.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                remindMe = box.isChecked();
            }

        });

        dialog.show();
    }

    private boolean isSupportedLanguage(String language) {
        // "uk" is checked as "ru"; the caller also puts "ru" in the URL for it.
        if("uk".equals(language)) language = "ru";
        return "ru".equals(language)
        || "cs".equals(language)
        || "de".equals(language)
        || "en".equals(language)
        || "es".equals(language)
        || "fr".equals(language)
        || "it".equals(language)
        || "ja".equals(language)
        || "kr".equals(language)
        || "pl".equals(language)
        || "pt".equals(language)
        || "ru".equals(language)
        || "tr".equals(language);
    }

    /**
     * Picasso loads the image asynchronously, and fit() sizes it to the image view's measured
     * bounds. The placeholder stays if loading fails. In debug builds Picasso's source indicators
     * are turned on.
     */
    private void loadSaleImage(String url, final ImageView imageView) {
        Picasso p = Picasso.with(manager.getActivity().getActivity());
        if(Logger.isDebug) p.setIndicatorsEnabled(true);
        p.load(url)
                .fit()
                .placeholder(R.drawable.ic_yowindow_24)
                .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Logger.log("onSuccess()");
                            }

                            @Override
                            public void onError() {
                                Logger.error("SaleGuide, image loading, onError()");
                                // Just left the placeholder
                            }
                        }
                );
    }

    private void openPurchaseScreen() {
        AppController controller = manager.getActivity().getApp();
        controller.openPurchase();
    }


    /**
     * Called when the sale dialog is cancelled.
     */
    private void onSkipped() {
        Logger.log("skipped, remindMe=" + remindMe);
        if(remindMe) {
            // Scheduling is counted in app uses: the old interval sets the next showing and the
            // stored interval doubles. Example: interval 4 at usage 10 gives next 14 and interval
            // 8. Another skip at 14 gives next 22 and interval 16.
            final long lastSeenTime = HostPreferences.getUsageCount();
            long interval = OfferPreferences.getInterval(OfferPreferences.SALE);
            OfferPreferences.setInterval(OfferPreferences.SALE, interval * 2);
            OfferPreferences.setNextTime(OfferPreferences.SALE, lastSeenTime + interval);
        }
        // When remindMe is false the label sent is "do_not_remind", and when it is true the label
        // is "skip".
        sendResultEvent(remindMe ? "skip" : "do_not_remind");
        finish();
    }

    /**
     * Each result is one offers event. Its action is sale_result, or sale_result_first for the
     * first showing after a new sale, and the outcome is the label.
     */
    private void sendResultEvent(String action) {
        HitBuilders.EventBuilder e = new HitBuilders.EventBuilder()
                .setCategory("offers")
                .setAction("sale_result" + (firstSale ? "_first" : ""))
                .setLabel(action);
        Host.getInstance().getTracker().send(e.build());
    }

}
