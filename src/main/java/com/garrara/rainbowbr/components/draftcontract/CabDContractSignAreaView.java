/*
 * Captures finger-drawn signature strokes over a dashed frame sized to a given rectangle's aspect
 * ratio, and redraws them. onTouchEvent records each stroke in three index-aligned lists: its
 * vertices, a Path (or a single PointF for a tap) and its own Paint copy. onDraw replays those
 * lists after shifting by the pan offset that moveToRate sets. setOuterLine sizes the frame from
 * the view's height, so it needs the view already laid out. getDrawInfo hands the lists out for
 * saving, setSignedInfo installs saved ones, and undo and clear trim all three lists together.
 */
package com.garrara.rainbowbr.components.draftcontract;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CabDContractSignAreaView extends View {

	private Context mContext;
	/**
	 * Entry i of mPaints, mFreePaths and mFreeVertexes describes the same stroke; every add and
	 * remove in this class touches all three so the indices stay matched.
	 */
	private List<Paint> mPaints = new ArrayList<Paint>();
	private List<List<PointF>> mFreeVertexes = new ArrayList<List<PointF>>();
	/**
	 * Holds a Path for a dragged stroke or a PointF for a tap, which is why it is typed Object and
	 * onDraw checks each entry's type.
	 */
	private List<Object> mFreePaths = new ArrayList<Object>();

	/**
	 * Frame in view coordinates; null until setOuterLine runs, and onDraw skips the frame and
	 * dividers while it is null.
	 */
	private RectF mRectOuterLine;

	private String mID = null;

	/**
	 * View pixels per unit of the rectangle given to setOuterLine, which works out to view height
	 * divided by that rectangle's height.
	 */
	private float mScale = 0f;

	/**
	 * Pan offset added in onDraw and subtracted from touch points, so stored strokes stay in frame
	 * coordinates; only moveToRate changes mCorrectX, and nothing here changes mCorrectY.
	 */
	private float mCorrectX = 0f;
	private float mCorrectY = 0f;

	private Paint mSignPaint;
	private Paint mPaintOuterLine;
	private Paint mPaintOuterSpliterLine;

	private RectF mRectOriginSignRect;

	/**
	 * Zero means not looked up yet; getDPI fills it once and caches it.
	 */
	private int mDensityDpi;

	private int mNumberOfSpace;

	public CabDContractSignAreaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// The paints are built after mContext is set because their sizes come from getDPI, which
		// reads the display through the context.
		mSignPaint = getDefaultPaint();
		mPaintOuterLine = getDefaultOuterLinePaint();
		mPaintOuterSpliterLine = getDefaultOuterSpliterLine();
	}

	public CabDContractSignAreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSignPaint = getDefaultPaint();
		mPaintOuterLine = getDefaultOuterLinePaint();
		mPaintOuterSpliterLine = getDefaultOuterSpliterLine();
	}

	public CabDContractSignAreaView(Context context) {
		super(context);
		mContext = context;
		mSignPaint = getDefaultPaint();
		mPaintOuterLine = getDefaultOuterLinePaint();
		mPaintOuterSpliterLine = getDefaultOuterSpliterLine();
	}

	/**
	 * DPI 얻기
	 */
	private int getDPI(){
		// Falls back to 320 without a context, the density at which each size below equals its
		// base number.
		if ( mDensityDpi == 0 ){
			if ( mContext == null ){
				mDensityDpi = 320;
			} else {
				Display dis = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				dis.getMetrics(metrics);
				mDensityDpi = metrics.densityDpi;
			}
		}
		return mDensityDpi;
	}

	/**
	 * 실제 필기할때 사용하는 기본 Paint
	 */
	private Paint getDefaultPaint(){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xff000000);
		// A 10 px base at 320 dpi, scaled by density: at 480 dpi the stroke is 10 * 480 / 320 = 15
		// px.
		paint.setStrokeWidth(10 * getDPI() / 320f);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	/**
	 * 실제 DRAFT 해당 전체 Bound Box를 표현할때 필요한 Paint (예 : A4용지) 
	 */
	private Paint getDefaultOuterLinePaint(){
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#FFFF8932"));
		paint.setStrokeWidth(3 * getDPI() / 320f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[]{3 * getDPI() / 320f, 5 * getDPI() / 320f}, 0));
		return paint;
	}

	/**
	 * 실제 DRAFT 해당 전체 Bound Box내부에서 각각의 수신자를 구분하는 선을 표현하기 위한 Paint
	 */
	private Paint getDefaultOuterSpliterLine(){
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#FFFF8932"));
		paint.setStrokeWidth(4f / 3f * getDPI() / 320f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[]{3 * getDPI() / 320f, 5 * getDPI() / 320f}, 0));
		return paint;
	}

	public void setContext(Context context){
		mContext = context;
	}

	/**
	 * 모든 정보(ID,Scale,Paints,Paths,Vertexes,SignRect) 얻기
	 */
	public Map<String, Object> getDrawInfo(){
		// The map holds the view's own list objects, not copies, so strokes drawn later also
		// appear in a map taken earlier; signRect is null before setOuterLine.
		Map<String, Object> mapDrawInfo = new HashMap<String, Object>();
		mapDrawInfo.put("id", mID);
		mapDrawInfo.put("scale", mScale);
		mapDrawInfo.put("paints", mPaints);
		mapDrawInfo.put("paths", mFreePaths);
		mapDrawInfo.put("vertexes", mFreeVertexes);
		mapDrawInfo.put("signRect", mRectOriginSignRect);
		return mapDrawInfo;
	}

	/**
	 * Override된 OnTouchEvent
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Removes the pan offset so points are stored in frame coordinates, which onDraw's
		// translate maps back.
		PointF pntCurrent = new PointF(event.getX() - mCorrectX, event.getY() - mCorrectY);
		switch (event.getAction()) {
		// 시작점을 마지막 요소로 넣어서 시작점이라는걸 표시함
			case MotionEvent.ACTION_DOWN: {
				// Each down starts a stroke: a vertex list, a Path begun at the touch point and a
				// copy of mSignPaint, appended together.
				List<PointF> vertexes = new ArrayList<PointF>();
				vertexes.add(pntCurrent);
				mFreeVertexes.add(vertexes);

				Path path = new Path();
				path.moveTo(pntCurrent.x, pntCurrent.y);
				mFreePaths.add(path);
				Paint paint = new Paint(mSignPaint);
				mPaints.add(paint);
				break;
			}
			// 한점으로 찍히는 경우 그점을 path에 넣지않고 별도의 선언위치만 저장함
			case MotionEvent.ACTION_UP: {
				List<PointF> vertexes = mFreeVertexes.get(mFreeVertexes.size() - 1);
				vertexes.add(pntCurrent);
				// Two vertices means down then up with no move, so the stroke is a tap and its
				// Path is replaced by the up point, which onDraw renders as a dot.
				if ( vertexes.size() <= 2 ){
					mFreePaths.remove(mFreePaths.size() - 1);
					mFreePaths.add(pntCurrent);
				} else {
					// lineTo reaches the final point, since the last quadTo stopped at a midpoint.
					Path path = (Path) mFreePaths.get(mFreeVertexes.size() - 1);
					path.lineTo(pntCurrent.x, pntCurrent.y);
				}
				postInvalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				List<PointF> vertexes = mFreeVertexes.get(mFreeVertexes.size() - 1);
				vertexes.add(pntCurrent);
				PointF pntPrev = vertexes.get(vertexes.size() - 2);
				Path path = (Path) mFreePaths.get(mFreeVertexes.size() - 1);
				// Smooths the line using the previous point as control and ending at the midpoint:
				// previous (10,10) and current (20,30) curve to (15,20).
				path.quadTo(pntPrev.x, pntPrev.y, (pntPrev.x + pntCurrent.x) / 2, (pntPrev.y + pntCurrent.y) / 2);
				postInvalidate();
				break;
			}
		}
		return true;
	}

	/**
	 * Override된 onDraw
	 */
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas){
		canvas.save();
		canvas.translate(mCorrectX, mCorrectY);
		if ( mRectOuterLine != null ){
			canvas.drawRect(mRectOuterLine, mPaintOuterLine);
			// Dividers are drawn only for more than 2 spaces. For example, a width of 900 with 3
			// spaces puts lines at 300 and 600 past the rectangle's left edge.
			if ( mNumberOfSpace > 2 ){
				float fltSpaceWidth = mRectOuterLine.width() / mNumberOfSpace;
				float fltSpaceHeight = mRectOuterLine.height();
				Path path = new Path();
				for (int i = 1; i < mNumberOfSpace; i++) {
					// Lines run down from y 0, the frame's top, since setOuterLine always sets top
					// to 0.
					path.moveTo(mRectOuterLine.left + fltSpaceWidth * i, 0);
					path.lineTo(mRectOuterLine.left + fltSpaceWidth * i, fltSpaceHeight);
				}
				canvas.drawPath(path, mPaintOuterSpliterLine);
			}
		}
		for (int i = 0; i < mFreePaths.size(); i++) {
			Object pathOrPoint = mFreePaths.get(i);
			Paint paint = mPaints.get(i);
			if ( pathOrPoint instanceof Path )
				canvas.drawPath((Path) pathOrPoint, paint);
			else if ( pathOrPoint instanceof PointF ){
				PointF p = (PointF) pathOrPoint;
				// A tap is a circle of radius a quarter of the stroke width, 2.5 px for a 10 px
				// stroke.
				canvas.drawCircle(p.x, p.y, paint.getStrokeWidth() / 4f, paint);
			}
		}
		canvas.restore();
	}

	/**
	 * Draft의 전체 Bound Box 설정
	 */
	public void setOuterLine(RectF rect){
		setOuterLine(rect, 0);
	}

	public void setOuterLine(RectF rect, int space){
		mNumberOfSpace = space;
		mRectOriginSignRect = rect;
		float height = getHeight();
		// Matches the rectangle's aspect ratio to the view height: a 600 px tall view and a 210 by
		// 297 rectangle give width 600 * 210 / 297 ≈ 424 and mScale ≈ 2.02.
		float width = height * rect.width() / rect.height();
		mScale = width / rect.width();
		// A narrower frame is centered without panning; in a 1080 px view the 424 px frame starts
		// at (1080 - 424) / 2 = 328.
		if ( width < this.getWidth() ){
			float left = (getWidth() - width) / 2f;
			mRectOuterLine = new RectF(left, 0, left + width, height);
		} else
			mRectOuterLine = new RectF(0, 0, width, height);
		postInvalidate();
	}

	/**
	 * Signature SignedInfo ID 설정
	 */
	public void setSignID(String strID){
		mID = strID;
	}

	/**
	 * Draft View의 이동
	 */
	public void moveToRate(float r){
		if ( mRectOuterLine != null ){
			// Only a frame at left 0, at least as wide as the view, pans: right 2000 in a 1080 px
			// view with r 0.5 gives mCorrectX = -460.
			if ( mRectOuterLine.left == 0 ){
				mCorrectX = -1 * (mRectOuterLine.right - getWidth()) * r;
				postInvalidate();
			}
		}
	}

	/**
	 * Draft Signature 하나의 기록 삭제
	 */
	public void undo(){
		if ( mFreePaths.size() != 0 ){
			mPaints.remove(mPaints.size() - 1);
			mFreePaths.remove(mFreePaths.size() - 1);
			mFreeVertexes.remove(mFreeVertexes.size() - 1);
			postInvalidate();
		}
	}

	/**
	 * Draft Signature 전체 삭제
	 */
	public void clear(){
		mPaints.clear();
		mFreePaths.clear();
		mFreeVertexes.clear();
		postInvalidate();
	}

	/**
	 * 미리 기록된 Signature 정보로 초기화
	 */
	@SuppressWarnings("unchecked")
	public void setSignedInfo(Map<String, Object> signedInfo){
		if ( signedInfo != null ){
			// Replaces the lists with the map's paints, paths and vertexes entries, the keys
			// getDrawInfo writes; id, scale and signRect are not applied.
			mPaints = (List<Paint>) signedInfo.get("paints");
			mFreePaths = (List<Object>) signedInfo.get("paths");
			mFreeVertexes = (List<List<PointF>>) signedInfo.get("vertexes");
			postInvalidate();
		}
	}
}
