/*
 * Captures a WebView from the current Activity's window as a PNG file for a uni-app page, through
 * two paths. takeSnapshot walks the decor view tree and picks the first WebView whose reflected
 * mPageTitle, with bracketed parts removed, equals pagePath. It sizes a bitmap from content height
 * times scale, draws into it and saves it on a worker thread. search stores the WebViews whose URL
 * contains no excluded keyword in mWebViews and tags them 1, 2, 3, and so on; takeSnapshotV2 looks
 * a view up by that tag, so search must run first.
 */
package com.kj.kjwebviewtoimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebViewToImageModule extends UniModule {

    /**
     * Filled by search and read by getWebViewByTag; it stays null until search has run once.
     */
    List<WebView> mWebViews = null;

    /**
     * Runs on the UI thread because it measures and draws views, and only file writing leaves it.
     */
    @UniJSMethod(uiThread = true)
    public void takeSnapshot(JSONObject options, UniJSCallback callback){

        // Missing keys give a null path, a null pagePath and a maxHeight of zero; zero or any
        // negative value means no height cap.
        String path = options.containsKey("path") ? (String) options.get("path") : null;
        String tag = options.containsKey("pagePath") ? (String) options.get("pagePath") : null;
        int maxHeight = options.containsKey("maxHeight") ?  (int) options.get("maxHeight") : 0;

        try {
            File dir = new File(path);
            if(!dir.exists()){
                dir.mkdirs();
            }
            Date date = new Date();
            // The name is a 17-digit timestamp down to the millisecond plus ".png", so two calls
            // in the same millisecond produce the same name.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date)+".png";
            String filePath = path+"/"+fileName;

            // The context is cast to Activity, and the whole window tree is searched, not only
            // this module's own view.
            View decorView = ((Activity) mUniSDKInstance.getContext()).getWindow().getDecorView();
            List<View> views = getAllChildViews(decorView);
            WebView webView = null;
            for (View view:views
            ) {
                if(view instanceof WebView){
                    WebView webView1 = (WebView)view;
                    // 去掉 [] 括起来的部分后再与页面路径比较; a WebView without mPageTitle is skipped
                    String pagePath = getPagePath(view);
                    String route = pagePath == null ? null : subRangeString(pagePath,"[","]");
                    // The loop stops at the first match, so when two WebViews share a route the
                    // one met earlier in pre-order wins.
                    if(route != null && route.equals(tag)){
                        webView = webView1;
                        break;
                    }
                }
            }


            float webViewScale = webView.getScale();
            int webViewwidth = webView.getWidth();
            // getContentHeight is multiplied by the scale, and adding 0.5 before truncating rounds
            // to the nearest pixel; for example 1001 * 1.5 + 0.5 = 1502.0 gives 1502.
            int webViewheight =(int) (webView.getContentHeight()* webViewScale+0.5);
            // For example, a height of 5000 with maxHeight 4096 becomes 4096, which crops the
            // bottom of the page.
            if(maxHeight > 0 && webViewheight > maxHeight){
                webViewheight = maxHeight;
            }
            // RGB_565 stores 2 bytes per pixel with no alpha, so a 1080 x 4096 capture takes about
            // 8.8 MB.
            Bitmap img = Bitmap.createBitmap(webViewwidth, webViewheight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(img);
            webView.draw(canvas);

            String finalPath = path;
            final Bitmap finalBitmap = img;
            // PNG encoding and the file write run off the UI thread, and the callback fires from
            // this worker thread; filePath is reported even when the result is false.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean b = saveBitmap(finalBitmap,finalPath,fileName,"png",100);
                    if (callback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("result", b);
                        ret.put("filePath", filePath);
                        callback.invokeAndKeepAlive(ret);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("result", false);
                ret.put("error", e.getLocalizedMessage());
                callback.invokeAndKeepAlive(ret);
            }
        }
    }

    /**
     * 保存bitmap到本地
     * @param bitmap  生成的图片
     * @param path      图片存放的文件夹位置
     * @param picname   图片名称
     * @param ImgType   图片类型
     * @param quality_int 图片的质量 0~100
     * @return          是否保存成功
     */
    public boolean saveBitmap(Bitmap bitmap, String path, String picname, String ImgType, int quality_int) {
        boolean bool = false;
        BufferedOutputStream fileos = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // 根据path和picname创建一个图片文件。
            File file = new File(path, picname);

            fileos = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so quality_int only has an effect on the JPEG branch.
            if (ImgType == "png") bool = bitmap.compress(Bitmap.CompressFormat.PNG, quality_int, fileos); else
            bool = bitmap.compress(Bitmap.CompressFormat.JPEG, quality_int, fileos);
            fileos.flush();
            fileos.close();
            return bool;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (fileos != null) fileos.close(); } catch (IOException ignored) {}
        }
        return bool;
    }


    /**
     * Builds a depth-first pre-order list in which each child comes before its own descendants;
     * the root is left out, and a view that is not a ViewGroup gives an empty list.
     */
    private List<View> getAllChildViews(View view) {
        List<View> allchildren = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewchild = vp.getChildAt(i);
                allchildren.add(viewchild);

                allchildren.addAll(getAllChildViews(viewchild));
            }
        }
        return allchildren;
    }

    /**
     * Returns the list as a {tag, url} array under "result"; an error is reported under "error"
     * with no result key.
     */
    @UniJSMethod(uiThread = true)
    public void search(JSONObject options, UniJSCallback callback){
        JSONArray noKeywords = options.containsKey("noKeywords") ? (JSONArray)options.get("noKeywords") : null;

        try {
            // The list is rebuilt on every call, so tags always refer to the latest scan.
            mWebViews = new ArrayList<>();
            View decorView = ((Activity) mUniSDKInstance.getContext()).getWindow().getDecorView();
            List<View> views = getAllChildViews(decorView);

            for (View view:views
            ) {
                if(view instanceof WebView){
                    WebView webView = (WebView)view;
                    if (!isCunZai(webView.getUrl(),noKeywords)){
                        mWebViews.add(webView);
                    }
                }
            }

            JSONArray retWebViews = new JSONArray();
            // Tags start at 1 and follow the tree order; for example, three kept views get tags 1,
            // 2 and 3. setTag replaces any tag the view already had.
            for (int i=1;i<=mWebViews.size();i++) {
                WebView webView = mWebViews.get(i-1);
                webView.setTag(i);

                JSONObject ret = new JSONObject();
                ret.put("tag", i);
                ret.put("url", webView.getUrl());
                retWebViews.add(ret);
            }
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("result", retWebViews);
                callback.invokeAndKeepAlive(ret);
            }
        } catch (Exception e) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("error", e.getLocalizedMessage());
                callback.invokeAndKeepAlive(ret);
            }
        }
    }

    /**
     * Returns true when the url contains any keyword as a substring; a null keyword array excludes
     * nothing.
     */
    private boolean isCunZai(String url ,JSONArray keywords) {
        if (keywords == null) {
            return false;
        }
        for (String keyword: (List<String>)(List)keywords
             ) {
            if(url.indexOf(keyword) != -1 ){
                return true;
            }
        }
        return false;
    }


    /**
     * Scans mWebViews in order and compares against the Integer tags set by search; it returns
     * null when nothing matches.
     */
    private WebView getWebViewByTag(int tag) {
        for (WebView webview: mWebViews
        ) {
            if ((int)webview.getTag() == tag)
                return webview;
        }
        return null;
    }

    @UniJSMethod(uiThread = true)
    public void takeSnapshotV2(JSONObject options, final UniJSCallback callback){

        final String path = options.containsKey("path") ? (String) options.get("path") : null;
        // The default tag 0 matches no view, because search numbers views from 1.
        final int tag = options.containsKey("tag") ? (int)options.get("tag") : 0;
        final int maxHeight = options.containsKey("maxHeight") ?  (int) options.get("maxHeight") : 0;

        try {
            File dir = new File(path);
            if(!dir.exists()){
                dir.mkdirs();
            }
            Date date = new Date();
            final String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date)+".png";
            final String filePath = path+"/"+fileName;

            final WebView webViewByTag = getWebViewByTag(tag);

            // evaluateJavascript is asynchronous: this method returns at once, and the sizing,
            // drawing and saving happen later in onReceiveValue on the UI thread, with a try block
            // of their own.
            webViewByTag.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String height) {
                  try {
                    int webViewwidth = webViewByTag.getWidth();
                    // The value comes back as a JSON-encoded result, for example "2400" which
                    // gives 2400; this CSS-pixel height is multiplied by the scale, as in
                    // takeSnapshot, to give device pixels like the width.
                    int webViewheight = (int) (Integer.parseInt(height) * webViewByTag.getScale() + 0.5);
                    if(maxHeight > 0 && webViewheight > maxHeight){
                        webViewheight = maxHeight;
                    }

                    // A result that is not a number ("null" from a page without a body) or a zero
                    // height throws, and the caller gets result false.
                    final Bitmap img = Bitmap.createBitmap(webViewwidth, webViewheight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(img);
                    webViewByTag.draw(canvas);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b = saveBitmap(img,path,fileName,"png",100);
                            if (callback != null) {
                                JSONObject ret = new JSONObject();
                                ret.put("result", b);
                                ret.put("filePath", filePath);
                                callback.invokeAndKeepAlive(ret);
                            }
                        }
                    }).start();
                  } catch (Exception e) {
                    if (callback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("result", false);
                        ret.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(ret);
                    }
                  }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("result", false);
                ret.put("error", e.getLocalizedMessage());
                callback.invokeAndKeepAlive(ret);
            }
        }
    }


    /**
     * 获取 View 的 mPageTitle 字段,用于判断显示哪个WebView
     */
    private String getPagePath(View view) {
        Field[]  fields = view.getClass().getDeclaredFields();
        for (int j = 0, len = fields.length; j < len; j++) {// 遍历所有属性
            try {
                Field field = fields[j];
                String name = field.getName();

                if (name.equals("mPageTitle")) {
                    field.setAccessible(true);
                    return (String) field.get(view);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 删除 content 中所有从 startGap 到 endGap(含)之间的片段
    private String subRangeString(String content, String startGap, String endGap) {
        while (true) {
            int startIndex = content.indexOf(startGap);
            if (startIndex != -1) {
                int endIndex = content.indexOf(endGap, startIndex);
                if (endIndex != -1) {
                    content = content.substring(0, startIndex) + content.substring(endIndex + endGap.length(), content.length());
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return content;
    }
}
