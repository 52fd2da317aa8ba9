/*
 * Shows a small floating image window over the top activity, attached as an application panel. GIF
 * URLs are rendered through a WebView page and other images through ImageLoader. Taps run the
 * model's action or close the window, and the window is removed on logout through the
 * OperateProvider observer. show sets windowManager and bubbleView, and removeBubble, the load
 * callbacks and the click callbacks then use them, so removeBubble does nothing before the first
 * show. Exposure and clicks are each sent to EventReport as a JSON string built from resource
 * strings.
 */
package com.mivaria.operate.benefits.auto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.WindowHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

class GiftBubble implements Observer {

    /**
     * Positions 1 and 2 are the left side; show relies on this through position <=
     * POSITION_BOTTOM_LEFT to pick the left slide-in animation.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_BOTTOM_LEFT = 2;
    public static final int POSITION_TOP_RIGHT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    /**
     * Both fields hold the view and window of the most recent show, which is what removeBubble
     * acts on.
     */
    public WindowManager windowManager;
    public View bubbleView;
    /**
     * Set by either onReceivedError variant, and checked by onPageFinished so that a failed page
     * does not reveal the GIF close button.
     */
    public boolean loadFailed;

    public GiftBubble() {
        // Registering here, at construction, lets logout notifications reach update.
        OperateProvider.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            // Other login states and argument types are ignored.
            if (status == UserProvider.LoginStatus.onLogout) {
                removeBubble();
            }
        }
    }

    public void show(final GiftBubbleModel bubbleModel) {
        Activity activity = OperateProvider.getInstance().getTopActivity();
        // Nothing is shown or reported unless the user is logged in, the top activity is valid and
        // the model has a non-empty id.
        if (TheeOperate.isLogin() && AlChecker.isActivityValid(activity)) {
            if (!TextUtils.isEmpty(bubbleModel.getId())) {
                // Exposure is reported before the view is inflated or added, so it is sent even if
                // the image later fails and the bubble is removed.
                reportExposure();
                int position = bubbleModel.getPosition();
                String img = bubbleModel.getImage();
                bubbleView = AlContext.inflate(Res.layout("thee_ope_benefit_gift_bubble"));
                RelativeLayout layout = bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_rl"));
                // In portrait the window is 112x220 dp with 70 dp top and bottom padding; in
                // landscape it is 112x160 dp with 40 dp.
                final int topH = Res.dip2px(TheeOperate.getOptions().isPortrait() ? 70f : 40f);
                layout.setPadding(Res.dip2px(16f), topH, Res.dip2px(16f), topH);
                windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.width = Res.dip2px(112f);
                layoutParams.height = Res.dip2px(TheeOperate.getOptions().isPortrait() ? 220f : 160f);
                setGravity(position, layoutParams);
                // Positions 1 and 2 slide in from the left; every other value, including unknown
                // ones, slides in from the right.
                layoutParams.windowAnimations = position <= POSITION_BOTTOM_LEFT ? Res.style("Thee.Operate.Bubble.Animation.Style.Left.In")
                        : Res.style("Thee.Operate.Bubble.Animation.Style.Right.In");
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                // Not focusable, so key input keeps going to the activity underneath.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                // 将悬浮窗控件添加到WindowManager
                layoutParams.token = activity.getWindow().getDecorView().getWindowToken();
                WindowHelper.addView(windowManager, bubbleView, layoutParams);
                // The check is case-sensitive, so an image ending in ".GIF" takes the ImageLoader
                // path.
                if (img.endsWith(".gif")) {
                    WebView webView = bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_wv"));
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    setupWebView(webView);
                    webView.loadDataWithBaseURL(null, buildGifHtml(img), null, null, null);
                    webView.setVisibility(View.VISIBLE);
                    // Returning true consumes every touch, so the WebView never scrolls or reacts
                    // to taps itself.
                    webView.setOnTouchListener((v, e) -> true);
                } else {
                    final ImageView imageView = bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_iv"));
                    final ImageLoader loader = new ImageLoader();
                    // The close button appears only after the bitmap has loaded; a failed load
                    // removes the whole window.
                    loader.load(img, result -> {
                        if (result.success()) {
                            imageView.setImageBitmap(loader.getBitmap(img));
                            bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_iv_close")).setVisibility(View.VISIBLE);
                        } else {
                            removeBubble();
                        }
                    });
                    imageView.setVisibility(View.VISIBLE);
                }
                bindClicks(bubbleModel, activity);
            }
        }
    }

    /**
     * The container tap runs the parsed action first and then removes the window, reported with
     * isClose false. Both close buttons only remove the window and report with isClose true.
     */
    public final void bindClicks(final GiftBubbleModel bubbleModel, final Activity activity) {
        bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_container")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                final OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                model.parse(bubbleModel.getAction());
                OperateActionImpl.execute(activity, model);
                removeBubble();
                reportClick(false);
            }
        });
        // 关闭按钮点击相关
        bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_iv_close")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                removeBubble();
                reportClick(true);
            }
        });
        bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_iv_gif_close")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                removeBubble();
                reportClick(true);
            }
        });
    }

    public final void setupWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadFailed) {
                    bubbleView.findViewById(Res.id("thee_ope_benefit_bubble_iv_gif_close")).setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The two onReceivedError overloads are split by SDK level, so on any device only
                // one of them marks the failure and removes the window.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    AlLog.v("-----  onReceivedError: %s, %s, %d", description, failingUrl, errorCode);
                    loadFailed = true;
                    removeBubble();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    URL url = new URL(request.getUrl().toString());
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("referer", "https://sdk.api-host.example");
                    return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), connection.getInputStream());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final String url = request.getUrl().toString();
                    AlLog.v("======  onReceivedError: %s, %s, %d", error.getDescription().toString(), url, error.getErrorCode());
                    loadFailed = true;
                    removeBubble();
                }
            }
        });
    }

    public final String buildGifHtml(String url) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + TextUtils.htmlEncode(url) + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    public final void setGravity(int position, WindowManager.LayoutParams layoutParams) {
        switch (position) {
            case POSITION_TOP_LEFT:
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
                break;
            case POSITION_TOP_RIGHT:
                layoutParams.gravity = Gravity.END | Gravity.TOP;
                break;
            // Any unknown position value also lands here, at bottom right.
            default: // POSITION_BOTTOM_RIGHT
                layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
                break;
        }
    }

    public final void removeBubble() {
        try {
            // GiftBubbleProvider is cleared only when a view has been shown. Errors from the
            // removal are logged rather than thrown, and the fields are not nulled afterwards.
            if (windowManager != null && bubbleView != null) {
                GiftBubbleProvider.clear();
                WindowHelper.removeView(windowManager, bubbleView);
            }
        } catch (Exception e) {
            AlLog.e(e);
        }
    }

    /**
     * If a put fails, the error is logged and whatever fields were already added are still
     * reported.
     */
    public final void reportExposure() {
        final String eventName = "bubble_exposure";
        JSONObject object = new JSONObject();
        try {
            object.put("element_content", Res.getString(Res.string("thee_ope_report_bubble_element_content")));
            object.put("additional_information", Res.getString(Res.string(AlChecker.isVendingAppInstalled() ? "thee_ope_report_bubble_installed" : "thee_ope_report_bubble_uninstalled")));
        } catch (Exception e) {
            AlLog.e(e);
        }
        EventReport.report(eventName, object.toString());
    }

    /**
     * isClose chooses the element_name string, close versus next; the other two fields match those
     * of the exposure event.
     */
    public final void reportClick(boolean isClose) {
        final String eventName = "bubble_click";
        JSONObject object = new JSONObject();
        try {
            object.put("element_name", Res.getString(Res.string(isClose ? "thee_ope_report_bubble_close" : "thee_ope_report_bubble_next")));
            object.put("element_content", Res.getString(Res.string("thee_ope_report_bubble_element_content")));
            object.put("additional_information", Res.getString(Res.string(AlChecker.isVendingAppInstalled() ? "thee_ope_report_bubble_installed" : "thee_ope_report_bubble_uninstalled")));
        } catch (Exception e) {
            AlLog.e(e);
        }
        EventReport.report(eventName, object.toString());
    }
}
