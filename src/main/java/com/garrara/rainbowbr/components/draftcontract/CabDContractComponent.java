/*
 * Embeds a zoomable contract image over a rectangle of a web page and lets the page drive it
 * through these public methods. showViewer places the overlay once, keeps it aligned while an
 * ObservableWebView scrolls, and downloads the image through the task delegate; the decoded Bitmap
 * comes back via CompleteHandler into setBitmap. showSignPad opens a full-screen signing pad, and
 * confirming stores that signature's draw info under its id in mMapSignedInfo, then redraws the
 * image with every stored signature merged in. getSignedIds and getSingedImage report those ids or
 * the merged image back to the page, and changeWebPageUrl tears everything down. The listener,
 * zoom and sign-pad methods dereference mImgvTouch, so showViewer must have run first, with no
 * changeWebPageUrl since.
 */
package com.garrara.rainbowbr.components.draftcontract;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrara.convenience.CabR;
import com.garrara.network.http.CabParserSourceType;
import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabTaskDelegate;
import com.garrara.network.http.ICabTaskModel;
import com.garrara.parser.ICabParser;
import com.garrara.rainbowbr.components.CabBankXComponent;
import com.garrara.rainbowbr.views.webview.ObservableWebView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CabDContractComponent extends CabBankXComponent {

    public final static String COMPONENT_KEY = "draftcontract";

    private RelativeLayout mLayOuter;
    /**
     * Page-space bounds of the overlay as last given to showViewer; the scroll callback subtracts
     * the scroll offset from its left and top to reposition the overlay.
     */
    private RectF mRect = new RectF();
    private CabDContractImageView mImgvTouch;
    /**
     * Bitmap as decoded from the download; getMergedImage draws signatures onto it directly when
     * it is mutable, otherwise onto a mutable ARGB_8888 copy.
     */
    private Bitmap mBmOrign;
    private RelativeLayout mViewSignPad;

    /**
     * Display matrix captured when the sign pad opens, so that confirming redisplays the merged
     * image at the same zoom and pan.
     */
    private Matrix mMatCurrent;
    private ICabTaskDelegate mNtDelegate = new CabTaskDelegate();

    /**
     * Signature id to the draw-info map from the sign area (keys paths, paints, scale, signRect,
     * id); an id that is absent counts as unsigned.
     */
    private final Map<String,Map<String,Object>> mMapSignedInfo = new HashMap<>();

    public CabDContractComponent(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The bitmap is kept only while the viewer exists, so a download that finishes after
     * changeWebPageUrl is dropped.
     */
    public void setBitmap(Bitmap bitmap) {
        if (mImgvTouch != null) {
            this.mBmOrign = bitmap ;
            mImgvTouch.setImageBitmap(bitmap, null, -1, -1);
        }
    }

    /**
     * The x, y, width and height entries must be Numbers, or the casts and unboxing below throw.
     * On repeat calls the overlay is only moved, resized and reloaded.
     */
    public void showViewer(HashMap<String, Object> webParam, WebView webView) {
        String strInsName = (String) webParam.get("instanceName") ;
        String strCallName = (String) webParam.get("callbackName") ;
        float x = ((Number) webParam.get("x")).floatValue() ;
        float y = ((Number) webParam.get("y")).floatValue() ;
        float w = ((Number) webParam.get("width")).floatValue() ;
        float h = ((Number) webParam.get("height")).floatValue() ;
        String strHost = (String) webParam.get("host") ;
        String strPath = (String) webParam.get("path") ;
        Map<String,Object> mapParam = (Map<String, Object>) webParam.get("param") ;

        if (mLayOuter == null) {
            // The first child of the content view serves as the root; the overlay is added after
            // existing children, so it draws above the web view.
            ViewGroup rootViewGroup = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);

            mLayOuter = new RelativeLayout(mActivity) ;
            rootViewGroup.addView(mLayOuter);

            mImgvTouch = new CabDContractImageView(mActivity, null);
            mImgvTouch.setBackgroundColor(Color.WHITE);
            mImgvTouch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            mLayOuter.addView(mImgvTouch);

            if (webView instanceof ObservableWebView) {
                ObservableWebView obWebView = (ObservableWebView) webView;
                obWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
                    @Override
                    public void onScroll(int left, int top) {
                        if (mLayOuter != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayOuter.getLayoutParams();
                            // Example: an overlay at page top 300 with the page scrolled down 120
                            // gets topMargin 180, so it moves with the content.
                            lp.leftMargin = (int) (mRect.left - left);
                            lp.topMargin = (int) (mRect.top - top);
                            mLayOuter.setLayoutParams(lp);
                        }
                    }
                });
            }
        }

        // Width and height are truncated to whole pixels.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) w, (int) h);

        lp.leftMargin = (int)x ;
        lp.topMargin = (int)y ;
        mLayOuter.setLayoutParams(lp);

        mRect.left = x ;
        mRect.top = y ;
        mRect.right = x+w ;
        mRect.bottom = y+h ;

        // Code 0 is reported at once, before the image has downloaded.
        postLoadUrl(webView, strInsName, strCallName, 0, null);

        ICabTaskModel ntModel = mNtDelegate.getModelInstance() ;
        ntModel.setHost(strHost)
            .addPath(strPath)
            .setParserSourceType(CabParserSourceType.INTPUT_STREAM)
            .setParser(new ICabParser() {
                @Override
                public Object excute(Object rawData) {
                    InputStream is = (InputStream) rawData;
                    // decodeStream returns null for data it cannot decode, and that null is what
                    // setBitmap then receives.
                    return BitmapFactory.decodeStream(is);
                }
            });

        if (mapParam != null) {
            ntModel.setParam(mapParam) ;
        }

        mNtDelegate.sendRequest(ntModel, new CompleteHandler(this));
    }

    /**
     * Calling this again replaces the previous tap listener.
     */
    public void addListener(HashMap<String, Object> webParam, WebView webView) {
        String strInsName = (String) webParam.get("instanceName") ;
        final String strCallName = (String) webParam.get("callbackName") ;

        mImgvTouch.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                MotionEvent e = mImgvTouch.getLastTouchEvent();
                RectF rect = mImgvTouch.getBitmapRect();
                // View coordinates become bitmap coordinates: subtract the bitmap's on-screen
                // origin, then divide by the total scale. Example: rect.left -200, tap at x 100,
                // scale 2 and base scale 0.5 gives (200 + 100) / 1 = 300.
                float x = (-rect.left + e.getX()) / (mImgvTouch.getScale() * mImgvTouch.getBaseScale());
                float y = (-rect.top + e.getY()) / (mImgvTouch.getScale() * mImgvTouch.getBaseScale()) ;

                Map<String, Object> mapDetail = new HashMap<>();
                Map<String, Object> mapPos = new HashMap<>();
                mapPos.put("x", x);
                mapPos.put("y", y);
                mapDetail.put("posInContent", mapPos);
                Log.d("d", strInsName + "." + strCallName);
                postLoadUrl(webView, strInsName, strCallName, 0, mapDetail);
            }
        });
    }

    /**
     * Only the "singleTap" type is handled; any other type leaves the listener in place.
     */
    public void removeListener(HashMap<String, Object> webParam, WebView webView) {
        String strType = (String) webParam.get("type") ;
        if ("singleTap".equals(strType)) {
            mImgvTouch.setSingleTapListener(null);
        }
    }

    public void zoomToMaxScale(HashMap<String, Object> param, WebView webview) {
        mImgvTouch.zoomToMaxScale();
    }

    public void zoomToMinScale(HashMap<String, Object> param, WebView webview) {
        mImgvTouch.zoomToMinScale();
    }

    /**
     * signInfo must hold title, content, desc, id and Number coordinates x1, y1, x2, y2. Each call
     * inflates a new pad and adds it to the root above the overlay.
     */
    public void showSignPad(HashMap<String, Object> webParam, WebView webView) {
        mMatCurrent = mImgvTouch.getDisplayMatrix();

        final Map<String, Object> mapSignInfo = (Map<String, Object>) webParam.get("signInfo");

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

        mViewSignPad = (RelativeLayout)layoutInflater.inflate(CabR.getLayoutId(mActivity, "layout_dcontract_sign_pad"), null);
        mViewSignPad.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Swallow touches so they don't reach the views underneath the pad
        mViewSignPad.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true ;
            }
        });

        ViewGroup rootViewGroup = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        rootViewGroup.addView(mViewSignPad);

        String strTitle = (String) mapSignInfo.get("title");
        final String strContent = (String) mapSignInfo.get("content");
        String strDesc = (String) mapSignInfo.get("desc");

        TextView txvTitle = (TextView)mViewSignPad.findViewById(CabR.getId(mActivity, "txv_dcontract_title"));
        TextView txvContent = (TextView)mViewSignPad.findViewById(CabR.getId(mActivity, "txv_dcontract_content"));
        TextView txvDesc = (TextView)mViewSignPad.findViewById(CabR.getId(mActivity, "txv_dcontract_description"));

        txvTitle.setText(strTitle);
        txvContent.setText(strContent);
        txvDesc.setText(strDesc);

        // The content line is hidden when it is null or empty; title and description always stay
        // visible.
        if (strContent == null || strContent.isEmpty()) {
            txvContent.setVisibility(View.GONE);
        }

        final CabDContractSignAreaView viewSignArea = (CabDContractSignAreaView)mViewSignPad.findViewById(CabR.getId(mActivity, "view_dcontract_sign_pad"));
        viewSignArea.setContext(mActivity);

        final String strID = (String) mapSignInfo.get("id");
        // Content length (0 when absent) is passed to setOuterLine with the sign rectangle.
        final int intSpaceLength = strContent == null ? 0 : strContent.length();
        Map<String, Object> signedInfo = null ;

        // A signature already confirmed for this id is handed back to the sign area, so reopening
        // shows it for editing.
        if (mMapSignedInfo.containsKey(strID)) {
            signedInfo = mMapSignedInfo.get(strID) ;
        }

        // View를 붙이고 난다음에..
        final Map<String, Object> signedInfoRef = signedInfo;
        final float fltLeft = ((Number)mapSignInfo.get("x1")).floatValue();
        final float fltTop = ((Number)mapSignInfo.get("y1")).floatValue();
        final float fltRight = ((Number)mapSignInfo.get("x2")).floatValue();
        final float fltBottom = ((Number)mapSignInfo.get("y2")).floatValue();
        viewSignArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewSignArea.setSignID(strID);
                viewSignArea.setSignedInfo(signedInfoRef);
                viewSignArea.setOuterLine(new RectF(fltLeft, fltTop, fltRight, fltBottom), intSpaceLength);
            }
        }, 100);

        // Slider
        final View viewBar = mViewSignPad.findViewById(CabR.getId(mActivity, "view_dcontract_slider_bar"));
        final ImageView imgvIndicator = (ImageView)mViewSignPad.findViewById(CabR.getId(mActivity, "imgv_dcontract_slider_indicator"));
        final RelativeLayout laySliderTouchArea = (RelativeLayout)mViewSignPad.findViewById(CabR.getId(mActivity, "lay_dcontract_slider_touch_area")) ;

        laySliderTouchArea.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getWidth() / 2 is integer division before the float conversion, so an indicator
                // 41 pixels wide gives a half-width of 20.
                float fltIndiHalfWidth = imgvIndicator.getWidth() / 2;
                float fltCenterX = event.getX(), fltIndiMovableDistance = laySliderTouchArea.getWidth() - imgvIndicator.getWidth() ;
                // The centre is clamped so the indicator stays inside the track. Example: track
                // 500, indicator 40 gives half 20 and movable 460; x 5 clamps to 20 (rate 0), x
                // 600 clamps to 480 (rate 1), and x 250 gives 230 / 460 = 0.5.
                if (fltCenterX  < fltIndiHalfWidth) {
                    fltCenterX = fltIndiHalfWidth ;
                } else if (fltCenterX > fltIndiHalfWidth + fltIndiMovableDistance) {
                    fltCenterX = fltIndiHalfWidth + fltIndiMovableDistance ;
                }

                // Down, move and up all run the same update; other actions such as cancel change
                // nothing.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        update(fltCenterX, fltIndiHalfWidth, fltIndiMovableDistance);
                        break ;

                    case MotionEvent.ACTION_DOWN:
                        update(fltCenterX, fltIndiHalfWidth, fltIndiMovableDistance);
                        break ;

                    case MotionEvent.ACTION_UP:
                        update(fltCenterX, fltIndiHalfWidth, fltIndiMovableDistance);
                        break ;
                }

                // Returning false lets the view's own onTouchEvent handle the event as well.
                return false ;
            }

            private void update(float centerX, float indiHalfWidth, float movableDistance) {
                // The sign area scrolls by a fraction from 0 at the left of the track to 1 at the
                // right; the indicator and the filled bar are moved by setting their edges
                // directly.
                viewSignArea.moveToRate((centerX - indiHalfWidth) / movableDistance);
                imgvIndicator.setLeft((int) (centerX - indiHalfWidth));
                imgvIndicator.setRight((int) (centerX + indiHalfWidth));
                viewBar.setRight((int) centerX);
            }
        });

        // Buttons
        ImageButton btnClear = (ImageButton)mViewSignPad.findViewById(CabR.getId(mActivity, "btn_dcontract_sign_clear"));
        // Clearing only empties the drawing; the stored entry in mMapSignedInfo changes only on
        // confirm.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSignArea.clear();
            }
        });

        final View viewSignPad = mViewSignPad;
        ImageButton btnCancel = (ImageButton)mViewSignPad.findViewById(CabR.getId(mActivity, "btn_dcontract_sign_cancel"));
        // Cancel removes the pad and leaves mMapSignedInfo as it was.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup rootViewGroup = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
                rootViewGroup.removeView(viewSignPad);
            }
        });

        ImageButton btnConfirm = (ImageButton)mViewSignPad.findViewById(CabR.getId(mActivity, "btn_dcontract_sign_confirm"));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is taken from the sign area's draw info, not from signInfo; a confirm
                // with no paths removes that id, so confirming an empty pad unsigns it, and any
                // other confirm overwrites the previous entry.
                Map<String,Object> mapInfo = viewSignArea.getDrawInfo();
                List<Object> listPaths = (List<Object>) mapInfo.get("paths") ;
                String strID = (String) mapInfo.get("id") ;

                if (listPaths.size() == 0) {
                    if (mMapSignedInfo.containsKey(strID)) {
                        mMapSignedInfo.remove(strID);
                    }
                } else {
                    mMapSignedInfo.put(strID, mapInfo);
                }

                // getMergedImage returns null when no image has loaded, and that null is then what
                // the view is given.
                Bitmap bitmap = getMergedImage();
                mImgvTouch.setImageBitmap(bitmap, mMatCurrent, -1, -1);

                ViewGroup rootViewGroup = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
                rootViewGroup.removeView(viewSignPad);
            }
        });
    }

    /**
     * Reports code 0 with the ids under "list", or -1 with no detail when nothing is signed. The
     * order of ids follows HashMap iteration and is unspecified.
     */
    public void getSignedIds(HashMap<String, Object> webParam, WebView webView) {
        String strInsName = (String) webParam.get("instanceName") ;
        String strCallName = (String) webParam.get("callbackName") ;


        if (mMapSignedInfo.size() != 0) {
            Map<String, Object> map = new HashMap<>();
            List<String> listSignedIDs = new ArrayList<>();
            for (String id : mMapSignedInfo.keySet()) {
                listSignedIDs.add(id);
            }
            map.put("list", listSignedIDs);
            postLoadUrl(webView, strInsName, strCallName, 0, map);
        } else {
            postLoadUrl(webView, strInsName, strCallName, -1, null);
        }

    }

    /**
     * The weak reference lets a pending request outlive the component without holding it. Results
     * other than "success", and results that come after the component is gone, are ignored.
     */
    private static class CompleteHandler extends Handler
    {
        private final WeakReference<CabDContractComponent> weakRef;

        public CompleteHandler(CabDContractComponent component)
        {
            weakRef = new WeakReference<CabDContractComponent>(component);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // msg.obj is read as the finished task model; its result map carries "type" and, on
            // success, the Bitmap under "data".
            ICabTaskModel ntModel = (ICabTaskModel)msg.obj ;
            CabDContractComponent component = weakRef.get();
            if ("success".equals(ntModel.getResult().get("type")) && component != null) {
                Bitmap bitmap = (Bitmap) ntModel.getResult().get("data");
                component.setBitmap(bitmap);
            }
        }
    }

    /**
     * Each signature is drawn in its own translated and scaled frame: the origin moves to
     * signRect's top-left and the scale becomes 1/scale, so pad coordinates map into bitmap
     * coordinates. Example: scale 2 puts pad point (100, 40) at (left + 50, top + 20). The paths
     * and paints lists are parallel, matched by index.
     */
    private Bitmap getMergedImage() {
        if (mBmOrign == null) {
            return null ;
        }
        // Canvas accepts only a mutable bitmap, hence the copy when the original is immutable.
        Bitmap bitmap = mBmOrign.isMutable() ? mBmOrign : mBmOrign.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        for (String id : mMapSignedInfo.keySet()) {
            Map<String,Object> info = mMapSignedInfo.get(id) ;
            List<Object> paths = (List<Object>) info.get("paths");
            List<Paint> paints = (List<Paint>) info.get("paints");
            float scale = (Float) info.get("scale") ;
            RectF rect = (RectF)info.get("signRect") ;

            // save and restore keep one signature's transform from carrying over to the next.
            canvas.save();
            canvas.translate(rect.left, rect.top);
            canvas.scale(1 / scale, 1 / scale);

            for (int i = 0; i < paths.size() ; i++) {
                Object pathOrPoint = paths.get(i) ;
                Paint paint = paints.get(i);

                if (pathOrPoint instanceof Path) {
                    canvas.drawPath((Path)pathOrPoint, paint);
                } else if (pathOrPoint instanceof PointF) {
                    PointF p = (PointF)pathOrPoint ;
                    // A single tap is stored as a PointF and drawn as a dot whose radius is a
                    // quarter of the stroke width.
                    canvas.drawCircle(p.x, p.y, paint.getStrokeWidth() / 4, paint);
                }
            }

            canvas.restore();
        }

        return bitmap ;
    }

    /**
     * Returns JPEG unless type is exactly "png", compressed at quality 100 and Base64-encoded
     * under "imageData"; with no loaded image it reports code -1 and a null detail.
     */
    public void getSingedImage(HashMap<String, Object> param, WebView webview) {
        String strInstanceName = (String)param.get("instanceName") ;
        String strCallbackName = (String)param.get("callbackName") ;
        String strBASE64ImageData = null ;
        int code = 0 ;

        Bitmap.CompressFormat returnFormat = Bitmap.CompressFormat.JPEG ;

        if (param.get("type") != null) {
            if ("png".equals(param.get("type"))) {
                returnFormat = Bitmap.CompressFormat.PNG ;
            }
        }

        Map<String,Object> resultParam = null ;
        Bitmap bitmap = getMergedImage() ;
        if (bitmap == null) {
            code = -1 ;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(returnFormat, 100, baos);
            byte[] b = baos.toByteArray();
            // Base64.DEFAULT wraps the output with line breaks.
            strBASE64ImageData = Base64.encodeToString(b, Base64.DEFAULT);
            resultParam = new HashMap<>() ;
            resultParam.put("imageData", strBASE64ImageData);

            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        postLoadUrl(webview, strInstanceName, strCallbackName, code, resultParam);
    }

    /**
     * Does nothing unless the viewer exists; the sign pad is removed only in that case too.
     * Recycling frees the bitmap's pixels, and clearing the map means the next page starts with no
     * signatures.
     */
    @Override
    public void changeWebPageUrl(String url) {
        if (mLayOuter != null && mImgvTouch != null) {
            mLayOuter.removeAllViews();
            ViewGroup rootViewGroup = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
            rootViewGroup.removeView(mLayOuter);
            mImgvTouch = null ;
            mLayOuter = null ;

            if (mBmOrign != null) {
                mBmOrign.recycle() ;
                mBmOrign = null ;
            }

            if (mViewSignPad != null) {
                mViewSignPad.removeAllViews();
                rootViewGroup.removeView(mViewSignPad);
            }

            mMapSignedInfo.clear();
        }
    }
}
