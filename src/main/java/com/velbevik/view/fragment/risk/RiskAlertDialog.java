package com.velbevik.view.fragment.risk;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.github.anastr.speedviewlib.Speedometer;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.travel.SpeedGaugeLabelView;
import com.velbevik.view.fragment.travel.notification.model.NotificationMessage;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebViewDialog;

import java.util.Random;

public class RiskAlertDialog extends WebViewDialog {

    @Override
    public final int getLayoutResId() {
        return R.layout.web_view_risk_alert_dialog;
    }

    @Override
    public final boolean shouldInterceptBack() {
        // Always claims the back key.
        return true;
    }

    @Override
    public final void onPrepare() {
        // Dismisses the dialog whenever the base calls onPrepare.
        dismiss();
    }

    @Override
    public final boolean shouldOverrideUrl(String url) {
        // Only this URL is handled here, in any letter case; returning false lets other URLs load
        // as usual.
        if ("mtrip://back_button".equalsIgnoreCase(url)) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * riskData is parsed twice: once here into the HTML body, and again in onViewCreated from the
     * "risk_data" argument.
     */
    public static void showRiskAlert(FragmentManager fragmentManager, String riskData) {
        // The tag joins the class's toString with a random int, for example "class
        // com.velbevik.view.fragment.risk.RiskAlertDialog-42". The int can be negative, and it is
        // also passed to createArguments as the id.
        int randomId = (new Random()).nextInt();
        String tag = (new StringBuilder()).append(RiskAlertDialog.class.toString()).append(randomId).toString();
        BaseDialogFragment.dismissDialog(fragmentManager, tag);
        RiskAlertDialog dialog = new RiskAlertDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = WebViewDialog.createArguments(randomId, null, false, buildContent(riskData), "", false, -18, null, false, -1, false, false, null, true, false, false);
        // The raw JSON is kept so onViewCreated can read fields that are not in the HTML body.
        bundle.putString("risk_data", riskData);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, tag);
    }

    private static String buildContent(String riskData) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(riskData);
            // Content and advice are HTML-escaped, and the two break tags go between them only
            // when both are non-empty. For example, content "A" and advice "B" give "A<br><br>B".
            String text = StringUtils.escapeHtml(json.optString("content"));
            String advice = json.optString("advice");
            if (!StringUtils.isEmpty(advice)) {
                if (!StringUtils.isEmpty(text)) {
                    text = text + "<br><br>";
                }
                text = text + StringUtils.escapeHtml(advice);
            }
            String content = text + "<br><br>";
            // Links are split on ";" and empty pieces are skipped, so "x;;y" gives two links, each
            // followed by a space.
            for (String link : json.optString("links").split(";")) {
                if (!StringUtils.isEmpty(link)) {
                    content = content + HtmlUtils.toLink(link) + " ";
                }
            }
            return " <div style=\"padding:0px 10px\"> <br> " + content + " </div> ";
        } catch (org.json.JSONException e) {
            AppUtils.logError(e, false);
            return "";
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Bundle arguments = getArguments();
        // With no arguments, the risk gauge block is hidden below.
        if (arguments != null) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(arguments.getString("risk_data"));
                ((TextView) view.findViewById(R.id.titleTV)).setText(json.optString("title"));
                view.findViewById(R.id.delayIndexLL).setVisibility(View.VISIBLE);
                // A negative or missing level becomes 0.
                int level = Math.max(0, json.optInt("risk_level"));
                // each risk level step is 20 on the 0-100 gauge
                int percent = Math.max(0, Math.min(100, level * 20));
                Speedometer speedometer = (Speedometer) view.findViewById(R.id.pointerSpeedometer);
                SpeedGaugeLabelView gaugeLabel = new SpeedGaugeLabelView(getContext());
                float speed = percent;
                speedometer.setIndicator(gaugeLabel.setSpeedValue(speed));
                speedometer.setVisibility(View.VISIBLE);
                speedometer.setSpeedAt(speed);
                // The "stabilitas" provider, matched in any case, uses a different label scale and
                // also shows the logo below.
                boolean stabilitas = "stabilitas".equalsIgnoreCase(json.optString("provider"));
                String riskLevel;
                if (stabilitas) {
                    // For this provider: 2 is moderate, 3 is medium, 4 and 5 are high, and every
                    // other level, including anything above 5, is low.
                    switch (level) {
                        case 2:
                            riskLevel = getString(R.string.MODERATE_RISK);
                            break;
                        case 3:
                            riskLevel = getString(R.string.MEDIUM_RISK);
                            break;
                        case 4:
                        case 5:
                            riskLevel = getString(R.string.HIGH_RISK);
                            break;
                        default:
                            riskLevel = getString(R.string.LOW_RISK);
                            break;
                    }
                } else {
                    // For other providers, 2 and 3 are both moderate, so no medium label appears.
                    switch (level) {
                        case 2:
                        case 3:
                            riskLevel = getString(R.string.MODERATE_RISK);
                            break;
                        case 4:
                        case 5:
                            riskLevel = getString(R.string.HIGH_RISK);
                            break;
                        default:
                            riskLevel = getString(R.string.LOW_RISK);
                            break;
                    }
                }
                ((TextView) view.findViewById(R.id.delayIndexTV)).setText(NotificationMessage.getAdviceCategoryTranslation(json.optString("advice_category"), getContext()).toUpperCase());
                ((TextView) view.findViewById(R.id.riskLevelTV)).setText(riskLevel);
                // The logo is shown only for the "stabilitas" provider.
                if (stabilitas) {
                    view.findViewById(R.id.logoIV).setVisibility(View.VISIBLE);
                }
                return;
            } catch (org.json.JSONException e) {
                AppUtils.logError(e, false);
                return;
            }
        }
        // Reached only when there are no arguments, because both branches above return.
        view.findViewById(R.id.delayIndexLL).setVisibility(View.GONE);
    }
}
