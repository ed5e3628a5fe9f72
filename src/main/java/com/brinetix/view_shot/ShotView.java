/*
 * Lets JavaScript capture a frame-layout container as an image, in one of three ways: the visible
 * layout, the full content of its single embedded list, or the full content of its single embedded
 * scroller. Each capture method renders a Bitmap and passes it to one shared encoder. The encoder
 * writes PNG or JPEG to a file or to a Base64 string, then answers the JS callback with a success
 * flag and, on success, the image. All three methods read the host layout stored when the
 * framework builds the component, so the host view must exist before any of them is called.
 */
package com.brinetix.view_shot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.taobao.weex.ui.view.border.BorderDrawable;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;
import io.dcloud.feature.weex_scroller.view.DCBounceScrollerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShotView extends UniVContainer<WXFrameLayout> {
    /**
     * Set only by initComponentHostView and null before it runs.
     */
    private WXFrameLayout view = null;
    public ShotView(UniSDKInstance instance, AbsVContainer awc, String type, boolean isLazy, AbsComponentData componentData) {
        super(instance, awc, type, isLazy, componentData);
    }

    public ShotView(UniSDKInstance instance, AbsVContainer awc, boolean isLazy, AbsComponentData componentData) {
        super(instance, awc, isLazy, componentData);
    }

    public ShotView(UniSDKInstance instance, AbsVContainer awc, AbsComponentData componentData) {
        super(instance, awc, componentData);
    }

    @Override
    public WXFrameLayout initComponentHostView(Context context) {
        view = new WXFrameLayout(context);
        return view;
    }

    @UniJSMethod
    public void shot(JSONObject options, UniJSCallback callBack){
        // Captures just the current on-screen size, not any scrolled-away content;
        // Bitmap.createBitmap throws on a zero width or height, so the layout must already be
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if(bitmap == null)return;
        callback(bitmap,options,callBack);
    }
    @UniJSMethod
    public void listViewShot(JSONObject options, UniJSCallback callBack){
        // Exactly one child is accepted; zero or several children get the same error reply as a
        // wrong child type.
        if(view.getChildCount() != 1) {
            JSONObject result = new JSONObject();
            result.put("success",false);
            result.put("msg","只能嵌入一个list-view");
            callBack.invoke(result);
        }else if(!(view.getChildAt(0) instanceof BounceRecyclerView)) {
            JSONObject result = new JSONObject();
            result.put("success",false);
            result.put("msg","只能嵌入一个list-view");
            callBack.invoke(result);
        }else{
            try {
                // Long captures can be taller than the drawn content, so a fill colour is chosen:
                // the container's BorderDrawable colour first, then the child's, otherwise white.
                int color = Color.parseColor("#ffffff");
                Drawable drawable = view.getBackground();
                if (drawable instanceof BorderDrawable) {
                    BorderDrawable borderDrawable = (BorderDrawable) drawable;
                    color = borderDrawable.getColor();
                } else if(view.getChildAt(0).getBackground() instanceof BorderDrawable){
                    BorderDrawable bd = (BorderDrawable)view.getChildAt(0).getBackground();
                    color = bd.getColor();
                }

                // getInnerView unwraps the bounce wrapper to the recycler that actually holds the
                // adapter.
                Bitmap bitmap =Tools.shotRecyclerView(((BounceRecyclerView)view.getChildAt(0)).getInnerView(),color);
                if(bitmap == null)return;
                callback(bitmap,options,callBack);
            }catch (Exception e){
                // An empty list throws (zero height), and JS still gets an answer.
                e.printStackTrace();
                JSONObject result = new JSONObject();
                result.put("success",false);
                callBack.invoke(result);
            }
        }

    }

    @UniJSMethod
    public void scrollViewShot(JSONObject options, UniJSCallback callBack){
        // Same single-child check as listViewShot, but it requires a scroller.
        if(view.getChildCount() != 1) {
            JSONObject result = new JSONObject();
            result.put("success",false);
            result.put("msg","只能嵌入一个scroll-view");
            callBack.invoke(result);
        }else if(!(view.getChildAt(0) instanceof DCBounceScrollerView)) {
            JSONObject result = new JSONObject();
            result.put("success",false);
            result.put("msg","只能嵌入一个scroll-view");
            callBack.invoke(result);
        }else{
            // Same colour precedence as in listViewShot: container background, then child
            // background, then white.
            int color = Color.parseColor("#ffffff");
            Drawable drawable = view.getBackground();
            if (drawable instanceof BorderDrawable) {
                BorderDrawable borderDrawable = (BorderDrawable) drawable;
                color = borderDrawable.getColor();
            } else if(view.getChildAt(0).getBackground() instanceof BorderDrawable){
                BorderDrawable bd = (BorderDrawable)view.getChildAt(0).getBackground();
                color = bd.getColor();
            }
            try {
                // The scroller's inner view is drawn at the full height of its children, not just
                // the visible window.
                Bitmap bitmap = Tools.getScrollViewBitmap(((DCBounceScrollerView)view.getChildAt(0)).getInnerView(),color);
                if(bitmap == null)return;
                callback(bitmap,options,callBack);
            }catch (Exception e){
                // An empty scroller throws (zero height), and JS still gets an answer.
                e.printStackTrace();
                JSONObject result = new JSONObject();
                result.put("success",false);
                callBack.invoke(result);
            }
        }

    }

    /**
     * Options read here: base64 (default false), quailty (default 100, passed straight to
     * compress), opaque (default false) and path. The reply always carries success, and carries
     * img only when encoding succeeded.
     */
    private void callback(Bitmap bitmap, JSONObject options,UniJSCallback callBack){

        boolean isBase64 = false;
        int quailty = 100;
        if(options.containsKey("base64")){
            isBase64 = options.getBooleanValue("base64");
        }
        if(options.containsKey("quailty")){
            quailty = options.getIntValue("quailty");
        }

        JSONObject result = new JSONObject();
        try {
            // Opaque output uses JPEG and the .jpg suffix, because JPEG has no alpha channel;
            // otherwise PNG and .png keep transparency.
            Boolean opaque = false;
            if (options.containsKey("opaque")) {
                opaque = options.getBoolean("opaque");
            }

            String outPath;
            ByteArrayOutputStream baos = null;//字节数组输出流
            byte[] bData = null; //字节数组
            if (!isBase64) {
                if (options.containsKey("path")) {
                    outPath = getFilePath(options.getString("path"));
                } else {
                    outPath = Tools.getFileName(getInstance().rewriteUri(Uri.parse("_doc/epii/"), "file").toString().substring(7), ((opaque) ? ".jpg" : ".png"));
                }
                // FileOutputStream replaces any existing file at this path.
                OutputStream out = new FileOutputStream(outPath);
                bitmap.compress(((opaque) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), quailty, out);
                out.close();
                // The scheme is added back so JS receives a file URI, not a bare path.
                result.put("img","file://" + outPath);
            } else {
                baos = new ByteArrayOutputStream();
                bitmap.compress(((opaque) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), quailty,baos);
                //将字节数组输出流转化为字节数组
                bData = baos.toByteArray();
                // Base64.DEFAULT output includes line breaks.
                String base64 = Base64.encodeToString(bData, Base64.DEFAULT);
                result.put("img",base64);
            }
            result.put("success",true);
        }catch (Exception e){

            // Any failure, such as an unwritable path or a bad option type, becomes success false
            // with no img.
            result.put("success",false);

        }

        callBack.invoke(result);
    }

    private String getFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith("file://")) {
            return path.substring(7);
        }
        if(path.startsWith("/sdcard/")){
            return path;
        }
        String fName = getInstance().rewriteUri(Uri.parse(path), "file").toString();
        if (fName.startsWith("file://")) {
            fName =fName.substring(7);
        }
        // Directories are created here so the later FileOutputStream can open the file.
        File file = new File(fName).getParentFile();
        if(file != null && !file.exists()){
            file.mkdirs();
        }
        return fName;
    }
}
