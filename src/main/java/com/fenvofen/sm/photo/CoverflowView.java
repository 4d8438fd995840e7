/*
 * Shows photos full-screen on a SurfaceView using three slots: previous, current and next. Each
 * slot has a bitmap, a live matrix and a fitted rest matrix, held in parallel lists indexed by
 * INDEX_PREV/NOW/NEXT. Touch handling on the UI thread turns drags, pinches, double taps and
 * swipes into new matrices, then posts MSG_UPDATE_UI to DrawHandler, whose looper thread draws the
 * slots and the edge glows. A swipe past a threshold posts MSG_SWITCH_NEXT or MSG_SWITCH_PREV, and
 * the slide animation's end listener shifts the slots, moves mPosition and asks the adapter for
 * the newly exposed neighbour through MSG_IMAGE_LOAD_OK. The listener must be set before the
 * surface changes, and the adapter before any load or switch.
 */
package com.fenvofen.sm.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EdgeEffect;

import com.fenvofen.sm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CoverflowView extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "CoverflowView";
    /**
     * Pinch releases snap the zoom back into the STATIC range, while the ZOOM range caps the zoom
     * during the pinch itself; all of these are ratios to the slot's fitted scale.
     */
    public static final float STATIC_MAX_SCALE = 4.0f;
    public static final float STATIC_MIN_SCALE = 1.0f;
    public static final float ZOOM_MAX_SCALE = 6.0f;
    public static final float ZOOM_MIN_SCALE = 0.4f;
    /**
     * Horizontal gap in pixels between neighbouring slots, added to one view width when placing
     * the previous and next slots.
     */
    public static final int DIVIDER_WIDTH = 20;
    public static final int MIN_TIME = 500;
    /**
     * Indices into the four parallel slot lists and the animator map; slot i shows adapter index
     * mPosition + i - 1.
     */
    public static final int INDEX_PREV = 0;
    public static final int INDEX_NOW = 1;
    public static final int INDEX_NEXT = 2;
    /**
     * Values stored in mMode; only MODE_DRAG and MODE_ZOOM change how ACTION_MOVE is handled.
     */
    public static final int MODE_DRAG = 1;
    public static final int MODE_ZOOM = 2;
    public static final int MODE_SINGLE = 3;
    public static final int MODE_DOUBLE = 4;
    public static final int MAX_BITMAP = 3;

    private int mMode;
    /**
     * Flags passed to the listener's zoom and move callbacks: 0 while a gesture is in progress, 2
     * and 3 when the zoom snaps to its minimum or maximum.
     */
    private static int FLAG_POINTER_MOVE = 0;
    private static int FLAG_POINTER_UP = 1;
    private static int FLAG_SCALE_MIN = 2;
    private static int FLAG_SCALE_MAX = 3;

    private CoverflowViewAdapter mAdapter;
    private DrawHandler mDrawHandler;
    private Context mContext;

    private Paint mPaint;

    /**
     * Shared placeholder that fills any slot without a loaded image; code tests for it by
     * identity, and releaseBitmap never recycles it.
     */
    private Bitmap mLoadBitmap;

    /**
     * mBitmapList also serves as the lock that keeps setBitmap and doDraw from interleaving.
     */
    private ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>(MAX_BITMAP);
    private ArrayList<Matrix> mCurrentMatrixList = new ArrayList<Matrix>(MAX_BITMAP);
    private ArrayList<Matrix> mOldMatrixList = new ArrayList<Matrix>(MAX_BITMAP);
    /**
     * Fitted matrix of each slot from createMatrix; it is the base for touch scale and the origin
     * that translate animations offset from.
     */
    private ArrayList<Matrix> mInitMatrixList = new ArrayList<Matrix>(MAX_BITMAP);

    /**
     * Running matrix animator for each slot index, kept so that a new animation on the same slot
     * can end the old one first.
     */
    private Map<Integer, ValueAnimator> mValueAnimatorMap = new HashMap<Integer, ValueAnimator>();
    private ValueAnimator mTranslateAnimation = null;
    private EdgeEffect mLeftEdgeEffect;
    private EdgeEffect mRightEdgeEffect;
    private EdgeEffect mTopEdgeEffect;
    private EdgeEffect mBottomEdgeEffect;

    private int viewWidth;
    private int viewHeight;

    private LoopThread mLoopThread = null;
    private CoverflowViewListener mCoverflowViewListener;

    /**
     * Adapter index shown in the middle slot; it stays at -100 until setPosition assigns a real
     * index.
     */
    private int mPosition = -100;
    /**
     * mStartPoint is the ACTION_DOWN point, used for total displacement and speed. mPrePoint is
     * the previous move point, used for per-event offsets. mEndPoint is the ACTION_UP point.
     */
    private PointF mStartPoint = new PointF();
    private PointF mPrePoint = new PointF();
    private PointF mEndPoint = new PointF();
    /**
     * Pinch centre, used as the pivot for zoom and zoom-end scaling.
     */
    private PointF mMidPoint = new PointF();
    /**
     * Counts consecutive zoomed releases with the image dragged past half the screen; a page
     * switch needs more than one unless the fling is very fast.
     */
    private int mScaleEdgeCount = 0;
    private GestureDetector mGestureDetector;
    private TouchGestureListener mTouchListener;
    /**
     * Touch scale of the current slot, sampled at the start of each event the gesture detector
     * does not consume, so it reflects the matrix from before that event.
     */
    private float mCurrentScale;

    public CoverflowView(Context context){
        super(context);
        mContext = context;
        init();
    }

    public CoverflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public CoverflowView(Context context, CoverflowViewAdapter adapter) {
        super(context);
        mContext = context;
        mAdapter = adapter;
        init();
    }

    /**
     * Builds the paint and edge effects, then fills all three slots with the placeholder and
     * identity matrices, then starts the looper thread. mDrawHandler is created inside
     * LoopThread.run, so it stays null until that thread is running.
     */
    private void init(){
        Log.d(TAG, "CoverflowView init ========================= ");
        getHolder().addCallback(this);
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setAlpha(255);

        mLeftEdgeEffect = new EdgeEffect(mContext);
        mRightEdgeEffect = new EdgeEffect(mContext);
        mTopEdgeEffect = new EdgeEffect(mContext);
        mBottomEdgeEffect = new EdgeEffect(mContext);

        InputStream is = getResources().openRawResource(R.drawable.common_loading);
        mLoadBitmap = BitmapFactory.decodeStream(is);
        mLoadBitmap.setHasAlpha(false);

        // Every slot gets the same placeholder instance, which lets later identity checks
        // recognise an unloaded slot.
        for(int i=0; i<MAX_BITMAP; i++){
            mBitmapList.add(mLoadBitmap);
            mCurrentMatrixList.add(new Matrix());
            mInitMatrixList.add(new Matrix());
            mOldMatrixList.add(new Matrix());
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The constructor always starts the thread; surfaceCreated starts another only if pause()
        // has cleared mLoopThread.
        if(mLoopThread == null) {
            mLoopThread = new LoopThread(getHolder());
            mLoopThread.start();
        }

        mTouchListener = new TouchGestureListener();
        mGestureDetector = new GestureDetector(mContext, mTouchListener);
    }

    public void setAdapter(CoverflowViewAdapter adapter){
        mAdapter = adapter;
    }

    public void setCoverflowViewListener(CoverflowViewListener listener){
        this.mCoverflowViewListener = listener;
    }

    /**
     * Returns the slot's live matrix object rather than a copy.
     */
    public Matrix getMatrix(int idx){
        return mCurrentMatrixList.get(idx);
    }

    public int getPosition(){
        return mPosition;
    }

    /**
     * Handler on the looper thread. Loaders send MSG_IMAGE_LOAD_OK with the adapter index as obj
     * when a bitmap is ready. It is null until LoopThread.run has created it.
     */
    public Handler getLoadImgHandler(){
        return mDrawHandler;
    }

    /**
     * Records the new size and tells the listener, which must be non-null here. It then refits all
     * three slots, because createMatrix depends on viewWidth and viewHeight, and asks the looper
     * thread to reload the middle image and redraw.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        mCoverflowViewListener.onSizeChange(width, height);
        Log.d(TAG, " surfaceChanged width: " + viewWidth + " viewHeight: " + viewHeight);
        Matrix mt;
        for(int i=0; i< mBitmapList.size(); i++){
            // A scale of 1 fits the bitmap with no extra zoom, so any zoom or pan on the slots is
            // discarded on resize.
            mt = createMatrix(mBitmapList.get(i), i, 1);
            mCurrentMatrixList.set(i, new Matrix(mt));
            mInitMatrixList.set(i, new Matrix(mt));
        }

        // obj is mPosition, so the handler computes idx - position = 0 and reloads slot INDEX_NOW
        // from the adapter.
        Message.obtain(mDrawHandler, MSG_IMAGE_LOAD_OK, mPosition).sendToTarget();
        mDrawHandler.obtainMessage(MSG_UPDATE_UI).sendToTarget();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated ====================");
        if(mLoopThread == null) {
            mLoopThread = new LoopThread(holder);
            mLoopThread.start();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed ====================");
    }

    /**
     * Quits the looper, interrupts the thread and joins it, so no draw runs after this returns;
     * then clears mLoopThread so surfaceCreated can restart it.
     */
    private void pause() {
        if(mLoopThread!=null){
            try {
                mLoopThread.getLooper().quit();
                mLoopThread.interrupt();
                mLoopThread.join();
                mLoopThread = null;
                Log.d(TAG, "loopThread join");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "loopThread exit");
    }

    /**
     * Stops the drawing thread before recycling, so doDraw cannot touch bitmaps while they are
     * freed. It recycles each loaded slot bitmap (releaseBitmap skips the placeholder), then the
     * placeholder itself.
     */
    public void destory() {
        pause();
        if (mDrawHandler!=null && mDrawHandler.getLooper() != null) {

        }
        Log.d(TAG, "drawHandler destory");

        for(int i=0; i< mBitmapList.size(); i++){
            releaseBitmap(i);
        }

        mLoadBitmap.recycle();
    }

    /**
     * 设置新的bitmap
     * setBitmap 必须放在doDraw前 set current index bitmap
     * @param newBitmap
     */
    public boolean setBitmap(Bitmap newBitmap, int index, boolean releaseOld) {
        // Uses the same lock as doDraw, so a frame never pairs a new bitmap with the old bitmap's
        // matrix.
        synchronized (mBitmapList) {
            if(mBitmapList == null || mBitmapList.size() == 0){
                return false;
            }
            // A null bitmap is replaced by the placeholder, so a slot never holds null.
            if(newBitmap == null){
                Log.w(TAG, "setBitmap NULL index: " + index);
                newBitmap = mLoadBitmap;
            }
            // 不是mLoadBitmap都要释放
            if (releaseOld) {
                releaseBitmap(index);
            }
            mBitmapList.set(index, newBitmap);
            // The slot gets a freshly fitted matrix, which resets any zoom, rotation or slide
            // offset. Current and init each receive their own copy, so editing one does not change
            // the other.
            Matrix mtOld = createMatrix(newBitmap, index, 1);
            mCurrentMatrixList.set(index, new Matrix(mtOld));
            mInitMatrixList.set(index, new Matrix(mtOld));
            Log.d(TAG, "index: " + index + ": mPosition: " + mPosition + " matrix SCALE: " + getTouchScale(index));

            // Requests a redraw, which needs the looper thread and its handler to exist.
            mDrawHandler.obtainMessage(MSG_UPDATE_UI).sendToTarget();
            return true;
        }
    }

    public Bitmap getBitmap(int index) {
        return mBitmapList.get(index);
    }

    /**
     * Uniform scale taken from the first matrix column as sqrt(a² + c²), which rotation does not
     * change. Example: scale 2 turned 90° gives MSCALE_X 0 and MSKEW_Y 2, so the result is 2.
     */
    public float getScale(Matrix m){
        float[] values = new float[9];
        m.getValues(values);
        float mscaleX = values[Matrix.MSCALE_X];
        float mskewY = values[Matrix.MSKEW_Y];
        float scale = (float)Math.sqrt(mscaleX * mscaleX + mskewY * mskewY);
        return scale;
    }

    /**
     * On-screen width of the slot image. When the cosine is exactly 0 (a quarter turn), it uses
     * the bitmap height instead. Example: an 800x600 bitmap at scale 0.5 turned 90° gives 300.
     */
    public float getScaleWidth(int idx){
        Matrix m = mCurrentMatrixList.get(idx);
        float scale = getScale(m);
        float cos = getCosRotate(m);
        float width = scale * mBitmapList.get(idx).getWidth();
        if(cos == 0){
            width = scale * mBitmapList.get(idx).getHeight();
        }
        return width;
    }

    /**
     * Mirror of getScaleWidth: it uses the bitmap width when the image is turned a quarter turn.
     */
    public float getScaleHeight(int idx){
        Matrix m = mCurrentMatrixList.get(idx);
        float scale = getScale(m);
        float cos = getCosRotate(m);
        float height = scale * mBitmapList.get(idx).getHeight();
        if(cos == 0){
            height = scale * mBitmapList.get(idx).getWidth();
        }
        return height;
    }

    /**
     * Cosine of the rotation, found by dividing the matrix's scale-X entry by the uniform scale.
     */
    private float getCosRotate(Matrix m) {
        float scale = getScale(m);
        float[] values = new float[9];
        m.getValues(values);
        // |cosX -sinX |
        // |sinX cosX  |
        float cosX = values[Matrix.MSCALE_X] / scale;          //0
        return cosX;
    }

    /**
     * Sine of the rotation, found by dividing the skew-Y entry by the uniform scale.
     */
    private float getSinRotate(Matrix m) {
        float sinX;
        float scale = getScale(m);
        float[] values = new float[9];
        m.getValues(values);
        // |cosX -sinX |
        // |sinX cosX  |
        sinX = values[Matrix.MSKEW_Y] / scale;              //3
        return sinX;
    }

    /**
     * Left edge of the drawn image. After a 90° turn (sin 1) or 180° turn (cos -1), MTRANS_X sits
     * at the right edge, so the on-screen width is subtracted. That width is always taken from
     * slot INDEX_NOW, whichever matrix is passed. Example: 90° maps x to -y, so content spans tx -
     * width to tx.
     */
    public float getTranslateX(Matrix m){
        float[] values = new float[9];
        m.getValues(values);
        float cos = getCosRotate(m);
        float widthNow = getScaleWidth(1);
        float sin = getSinRotate(m);
        float x = values[Matrix.MTRANS_X];
        if(sin == 1){
            x -= widthNow;
        }else if (cos == -1){
            x -= widthNow;
        }
        return x;
    }

    /**
     * Top edge of the drawn image. After a 270° turn (sin -1) or 180° turn, MTRANS_Y sits at the
     * bottom edge, so the on-screen height of slot INDEX_NOW is subtracted.
     */
    public float getTranslateY(Matrix m){
        float[] values = new float[9];
        m.getValues(values);
        float cos = getCosRotate(m);
        float heightNow = getScaleHeight(1);
        float sin = getSinRotate(m);
        float y = values[Matrix.MTRANS_Y];
        if(sin == -1){
            y -= heightNow;
        }else if (cos == -1){
            y -= heightNow;
        }
        return y;
    }

    /**
     * Zoom relative to the fitted matrix. Example: fitted scale 0.5 with current scale 1.0 gives
     * 2. The placeholder always reports 1, and a zero fitted scale also leaves the result at 1.
     */
    public float getTouchScale(int idx){
        float touchScale = 1.0f;
        if(mBitmapList.get(idx) == mLoadBitmap){
            return touchScale;
        }
        Matrix m = mCurrentMatrixList.get(idx);
        float scale = getScale(m);
        Matrix im = mInitMatrixList.get(idx);
        float scaleInit = getScale(im);
        if(scaleInit != 0){
            touchScale = scale / scaleInit;
        }
        return touchScale;
    }

    /**
     * Animates a rotation of the current slot about the view centre. Any running animation on the
     * slot is ended first, so the rotation starts from its settled matrix.
     */
    public boolean postRotate(float degrees, float px, float py){
        stopMatrixAnimation(INDEX_NOW);
        Matrix matrix = new Matrix(mCurrentMatrixList.get(INDEX_NOW));
        boolean ret = matrix.postRotate(degrees, viewWidth/2, viewHeight/2);
        startMatrixAnimation(INDEX_NOW, mCurrentMatrixList.get(INDEX_NOW), matrix, null);
        return ret;
    }

    /**
     * Recycles the slot bitmap unless it is the placeholder, null or already recycled, then puts
     * the placeholder back so the slot stays drawable. The slot matrix is left as it was.
     */
    public void releaseBitmap(int index) {
        Bitmap recycleBitmap = mBitmapList.get(index);
        if(recycleBitmap != mLoadBitmap && recycleBitmap != null && !recycleBitmap.isRecycled())
        {
            recycleBitmap.recycle();
            mBitmapList.set(index, mLoadBitmap);
            System.gc();
        }
    }

    /**
     * Runs on the looper thread for MSG_UPDATE_UI, and on the UI thread at ACTION_UP; the lock on
     * the holder serialises the two. The whole view is cleared to black each frame.
     */
    private void doDraw(SurfaceHolder sh){
        Canvas canvas = null;
        try {
            synchronized (sh){
                //get the canvas to draw on
                canvas = sh.lockCanvas(new Rect(0, 0, viewWidth, viewHeight));
                if(canvas != null) {

                    mPaint.setDither(true);
                    mPaint.setFilterBitmap(true);

                    canvas.drawColor(Color.BLACK);
                    synchronized (mBitmapList) {
                        // Slots whose left edge is more than one view width from the origin are
                        // skipped unless zoomed in. Example: at rest the next slot starts at
                        // viewWidth + 20 or beyond, so it is skipped. After a 100 px drag left it
                        // starts below viewWidth and is drawn.
                        for (int i = 0; i <= 2; i++) {
                            Bitmap bitmap = mBitmapList.get(i);
                            Matrix matrix = mCurrentMatrixList.get(i);
                            float x = getTranslateX(matrix);
                            float scale = getTouchScale(i);
                            if (bitmap != null && (x > -viewWidth && x < viewWidth || scale > 1.0f)) {
                                canvas.drawBitmap(bitmap, matrix, mPaint);
                            }
                        }
                    }

                    drawEdgeEffect(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(canvas != null) {
                sh.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * An EdgeEffect draws its glow along the top edge of its canvas. Each branch therefore rotates
     * and translates the canvas so that glow lies on the matching edge of the current image, sized
     * to that edge with a depth of a quarter of the other side. For the placeholder, the left and
     * right glows use the screen sides horizontally.
     */
    private void drawEdgeEffect(Canvas canvas) {
        int width = (int) getScaleWidth(INDEX_NOW);
        int height = (int) getScaleHeight(INDEX_NOW);
        int translateX = (int) getTranslateX(getMatrix(INDEX_NOW));
        int translateY = (int) getTranslateY(getMatrix(INDEX_NOW));

        if (!mLeftEdgeEffect.isFinished()) {
            canvas.save();
            canvas.rotate(270);
            if(mBitmapList.get(INDEX_NOW) == mLoadBitmap){
                canvas.translate(-height-(translateY), 0);
            }else{
                canvas.translate(-height-(translateY), translateX);
            }
            mLeftEdgeEffect.setSize(height, width/4);
            mLeftEdgeEffect.draw(canvas);
            canvas.restore();
        }
        if (!mRightEdgeEffect.isFinished()) {
            canvas.save();
            canvas.rotate(90);
            if(mBitmapList.get(INDEX_NOW) == mLoadBitmap){
                canvas.translate(translateY, -viewWidth);
            }else{
                canvas.translate(translateY, -width-translateX);
            }
            mRightEdgeEffect.setSize(height, width/4);
            mRightEdgeEffect.draw(canvas);
            canvas.restore();
        }
        if (!mTopEdgeEffect.isFinished()) {
            canvas.save();
            canvas.rotate(0);
            canvas.translate(translateX, translateY);
            mTopEdgeEffect.setSize(width, height / 4);
            mTopEdgeEffect.draw(canvas);
            canvas.restore();
        }
        if (!mBottomEdgeEffect.isFinished()) {
            canvas.save();
            canvas.rotate(180);
            canvas.translate(-width - translateX, -viewHeight + translateY + height);
            mBottomEdgeEffect.setSize(width, height / 4);
            mBottomEdgeEffect.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Fits the bitmap inside the view without enlarging it, multiplies by scale, centres any axis
     * that is smaller than the view, then shifts the previous and next slots one page over.
     * Example: 2000x1000 in 1000x800 gives min(0.5, 0.8) = 0.5, so the image is 1000x500 at tx 0,
     * ty 150. A null bitmap returns null.
     */
    public Matrix createMatrix(Bitmap bitmap, int position, int scale) {
        Matrix matrix = new Matrix();

        if(bitmap == null){
            return null;
        }else{
            float fImageWidth = bitmap.getWidth();
            float fImageHeight = bitmap.getHeight();

            // 计算缩放比例
            float scaleX = (float)viewWidth / fImageWidth;
            float scaleY = (float)viewHeight / fImageHeight;
            float scale2 = Math.min(scaleX, scaleY);
            if(scale2 > 1) scale2 = 1;
            // A non-positive ratio, such as one from a view size of 0 before surfaceChanged, falls
            // back to 1.
            if(scale2 <= 0) scale2 = 1;
            scale2 *= scale;

            // 在经过缩放后，BitMap的高宽
            float fBitmapScaledWidth = fImageWidth * scale2;
            float fBitmapScaledHeight = fImageHeight * scale2;

            // 缩放后，和真实的控件的大小
            float translateX = (viewWidth - fBitmapScaledWidth) / 2.0f;
            float translateY = (viewHeight - fBitmapScaledHeight) / 2.f;

            // 在考虑到适应屏幕后，位移多少位才合适
            if (!(translateX > 0))
                translateX = 0;

            // 在考虑到适应屏幕后，位移多少位才合适
            if (!(translateY > 0))
                translateY = 0;

            matrix.postScale(scale2, scale2);
            matrix.postTranslate(translateX, translateY);
            switch (position) {
                case INDEX_PREV:
                    matrix.postTranslate(-viewWidth - DIVIDER_WIDTH, 0);
                    break;
                case INDEX_NEXT:
                    matrix.postTranslate(viewWidth + DIVIDER_WIDTH, 0);
                    break;
            }
            return matrix;
        }
    }

    /**
     * Animates an integer x offset from start to end over 150 ms. Ending the previous slide first
     * fires its end listener, so a pending slot shift completes before the new slide begins.
     */
    public void startTranslateAnimation(int start, int end, Animator.AnimatorListener listener){
        stopTranslateAnimation();
        mTranslateAnimation = ValueAnimator.ofInt(start, end);
        mTranslateAnimation.setDuration(150);
        if(listener != null){
            mTranslateAnimation.addListener(listener);
        }
        CoverflowView.TranslateAnimatorUpdateListener translateAnimatorUpdateListener = new CoverflowView.TranslateAnimatorUpdateListener();
        mTranslateAnimation.addUpdateListener(translateAnimatorUpdateListener);
        mTranslateAnimation.start();
        Log.d(TAG, "startTranslateAnimation: mPosition: " + mPosition);
    }

    /**
     * Each frame rebuilds every slot from its fitted matrix plus the animated x. The offset is
     * absolute, not cumulative, and any zoom on the slots is dropped while it runs.
     */
    public class TranslateAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            int x = (Integer) valueAnimator.getAnimatedValue();

            for(int i=0; i<mCurrentMatrixList.size(); i++){
                Matrix matrix = new Matrix(mInitMatrixList.get(i));
                if(matrix != null){
                    matrix.postTranslate(x, 0);
                }
                mCurrentMatrixList.set(i, matrix);
            }
            mDrawHandler.obtainMessage(MSG_UPDATE_UI).sendToTarget();
        }
    }


    /**
     * Animates one slot from startMatrix to endMatrix over 300 ms, interpolating all nine entries.
     * The animator is stored per slot so the next call can end it.
     */
    public void startMatrixAnimation(int index, Matrix startMatrix, Matrix endMatrix, final Animator.AnimatorListener listener){
        stopMatrixAnimation(index);
        TypeEvaluator<Object> typeEvaluator = new MatrixEvaluator();
        ValueAnimator valueAnimator = ValueAnimator.ofObject(typeEvaluator, startMatrix, endMatrix);
        valueAnimator.setDuration(300);

        if(listener != null){
            valueAnimator.addListener(listener);
        }
        MatrixAnimatorUpdateListener animatorUpdateListener = new MatrixAnimatorUpdateListener(index);
        valueAnimator.addUpdateListener(animatorUpdateListener);
        valueAnimator.start();
        mValueAnimatorMap.put(index, valueAnimator);
    }

    /**
     * end() jumps to the final matrix through the update listener, leaving the slot settled rather
     * than part-way.
     */
    public void stopMatrixAnimation(int index){
        ValueAnimator valueAnimator = mValueAnimatorMap.get(index);
        if(valueAnimator != null && valueAnimator.isStarted()){
            valueAnimator.end();
        }
    }

    /**
     * The reference is cleared only when the slide was running; a finished one stays referenced
     * until the next call.
     */
    public void stopTranslateAnimation(){
        if(mTranslateAnimation != null && mTranslateAnimation.isStarted()){
            Log.d(TAG, "------------- stopTranslateAnimation ------------");
            mTranslateAnimation.end();
            mTranslateAnimation = null;
        }
    }

    /**
     * Writes each interpolated matrix into its slot and requests a redraw.
     */
    public class MatrixAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private int mIndex = 0;

        public MatrixAnimatorUpdateListener(int index){
            super();
            mIndex = index;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Matrix matrix = (Matrix) valueAnimator.getAnimatedValue();
            mCurrentMatrixList.set(mIndex, matrix);
            mDrawHandler.obtainMessage(MSG_UPDATE_UI).sendToTarget();
        }
    }

    /**
     * Interpolates each matrix entry linearly. Frames between two rotations are therefore not pure
     * rotations. Example: halfway from identity to 90°, a = c = 0.5, so the scale reads about
     * 0.707.
     */
    public class MatrixEvaluator implements TypeEvaluator<Object>{

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            float[] newValues = new float[9];
            Matrix startMatrix = (Matrix)startValue;
            Matrix endMatrix = (Matrix)endValue;
            float[] startMatrixValues = new float[9];
            startMatrix.getValues(startMatrixValues);
            float[] endMatrixValues = new float[9];
            endMatrix.getValues(endMatrixValues);
            for (int i = 0; i < 9; i++) {
                float diff = endMatrixValues[i] - startMatrixValues[i];
                newValues[i] = startMatrixValues[i] + (diff * fraction);
            }
            Matrix ret = new Matrix();
            ret.setValues(newValues);
            return ret;
        }
    }

    /**
     * 拖动图片，根据MOVE移动到当前在屏幕上显示的图片上（即INDEX_NOW）
     * @param event
     * @return
     */
    private boolean move(MotionEvent event) {
        // offsetX and offsetY are the motion since the last event; disX is the horizontal motion
        // since ACTION_DOWN.
        float offsetX = event.getX() - mPrePoint.x;
        float offsetY = event.getY() - mPrePoint.y;
        float disX = event.getX() - mStartPoint.x;
        float translateX = 0;
        // At or below fitted scale, the drag slides all three slots together. At the first or last
        // position, dragging outward only pulls the edge glow. Example: at position 0 after a 30
        // px drag right, translateX is 30 ≥ 0, so the left glow pulls by 30 / (viewWidth/4).
        if(mCurrentScale - STATIC_MIN_SCALE <= 0) {
            // translateX is how far the current slot sits from its rest position after this step.
            translateX = getTranslateX(mCurrentMatrixList.get(INDEX_NOW)) - getTranslateX(mInitMatrixList.get(INDEX_NOW)) + offsetX;
            // 第一张image或最后一张image触发edgeEffect
            if (mPosition == 0 && disX > 0 && translateX >= 0) {
                mLeftEdgeEffect.onPull(offsetX / (viewWidth / 4));
            } else if (mPosition == mAdapter.getSize() - 1 && disX < 0 && translateX <= 0) {
                mRightEdgeEffect.onPull(offsetX / (viewWidth / 4));
            } else {
                for (int i = 0; i < mCurrentMatrixList.size(); i++) {
                    Matrix matrix = new Matrix(mCurrentMatrixList.get(i));
                    matrix.postTranslate(offsetX, 0);
                    mCurrentMatrixList.set(i, matrix);
                }
            }
        }else{
            // Zoomed in: the drag pans only the current slot in both axes, clamped so the image
            // edge never crosses the screen middle.
            float scaleWidth = getScaleWidth(INDEX_NOW);
            float scaleHeight = getScaleHeight(INDEX_NOW);
            float translateY;

            translateX = getTranslateX(mCurrentMatrixList.get(INDEX_NOW));
            translateY = getTranslateY(mCurrentMatrixList.get(INDEX_NOW));

            Log.d(TAG, "dx: " + offsetX   + "width: " +scaleWidth +  "translateX: " + translateX + " height: " + scaleHeight + " translateY: " + translateY);

            // 左右edgeffect
            if (offsetX > 0 && offsetX + translateX > viewWidth/2) {
                mLeftEdgeEffect.onPull(offsetX / (viewWidth / 16));
                // Shortens the step so the image's left edge lands exactly at half the view width.
                offsetX = -(translateX) + viewWidth/2;
            } else if (offsetX < 0 && (scaleWidth - viewWidth) + translateX + offsetX < -viewWidth/2) {
                //  go end
                mRightEdgeEffect.onPull(offsetX / (viewWidth / 16));
                // Shortens the step so the image's right edge, scaleWidth + translateX, lands
                // exactly at half the view width.
                offsetX =  viewWidth*0.5f - ((scaleWidth + translateX));
            } else {
                // Inside the limits, any glow from an earlier pull is cleared at once.
                mLeftEdgeEffect.finish();
                mLeftEdgeEffect.onRelease();
                mRightEdgeEffect.finish();
                mRightEdgeEffect.onRelease();
            }
            // 上下edgeffect
            if (offsetY > 0 && offsetY + translateY > viewHeight/2) {
                // up
                mTopEdgeEffect.onPull(offsetY / (viewHeight / 16));
                offsetY = -(translateY) + viewHeight/2;
            } else if (offsetY < 0 && (scaleHeight - viewHeight) + translateY + offsetY < -viewHeight/2) {
                // down
                mBottomEdgeEffect.onPull(offsetY / (viewHeight / 16));
                offsetY =  viewHeight*0.5f - ((scaleHeight + translateY));
            } else {
                mTopEdgeEffect.finish();
                mTopEdgeEffect.onRelease();
                mBottomEdgeEffect.finish();
                mBottomEdgeEffect.onRelease();
            }

            Matrix matrix = new Matrix(mCurrentMatrixList.get(INDEX_NOW));
            matrix.postTranslate(offsetX, offsetY);
            mCurrentMatrixList.set(INDEX_NOW, matrix);

            if(mCoverflowViewListener != null) {
                // The listener receives the pan as a fraction of the image's on-screen size.
                float px = offsetX / getScaleWidth(INDEX_NOW);
                float py = offsetY / getScaleHeight(INDEX_NOW);
                mCoverflowViewListener.move(px, py, FLAG_POINTER_MOVE);
            }
        }
        return true;
    }

    /**
     * 将图片根据ZOOM缩放到当前在屏幕上显示的图片上（即INDEX_NOW）
     * @param event
     * @return
     */
    private boolean zoom(MotionEvent event) {
        // The placeholder is never zoomed.
        if(mBitmapList.get(INDEX_NOW) == mLoadBitmap){
            return false;
        }
        float endScale;
        float scale = distance(event);
        // startScale is the step since the last move, the finger distance divided by mPreDistance;
        // endScale projects where the touch scale would land.
        float startScale = scale/mPreDistance;
        endScale = mCurrentScale * startScale;
        if(mCurrentScale > ZOOM_MAX_SCALE-0.1 || mCurrentScale < ZOOM_MIN_SCALE+0.1){ // ignore if scale is beyond the max or min
            return false;
        }
        // Chooses a step that lands exactly on the limit. Example: fitted 0.5, current 2.5 (touch
        // 5), step 1.5 projects to 7.5, so the step becomes 6 × 0.5 / 2.5 = 1.2, giving scale 3,
        // which is 6× fitted.
        if(endScale > ZOOM_MAX_SCALE){
            startScale = ZOOM_MAX_SCALE * getScale(mInitMatrixList.get(INDEX_NOW))/getScale(mCurrentMatrixList.get(INDEX_NOW));
        }else if(endScale < ZOOM_MIN_SCALE){
            startScale = ZOOM_MIN_SCALE * getScale(mInitMatrixList.get(INDEX_NOW))/getScale(mCurrentMatrixList.get(INDEX_NOW));
        }
        Log.d(TAG, "end Scale: " + startScale);
        Matrix matrix = new Matrix(mCurrentMatrixList.get(INDEX_NOW));
        matrix.postScale(startScale, startScale, mMidPoint.x, mMidPoint.y);
        mCurrentMatrixList.set(INDEX_NOW, matrix);
        if(mCoverflowViewListener != null){
            // The pinch centre is reported relative to the zoomed image, as a fraction of its
            // width and height.
            float px = (mMidPoint.x - getTranslateX(mCurrentMatrixList.get(INDEX_NOW)))/ getScaleWidth(INDEX_NOW);
            float py = (mMidPoint.y - getTranslateY(mCurrentMatrixList.get(INDEX_NOW)))/ getScaleHeight(INDEX_NOW);
            mCoverflowViewListener.zoom(startScale, px, py, FLAG_POINTER_MOVE);
        }
        return true;
    }

    private boolean moveEnd(MotionEvent event) {
        // speed is in pixels per millisecond, from the total horizontal drag and the DOWN-to-UP
        // time.
        float disX = mEndPoint.x - mStartPoint.x;
        float offsetTime = (float)(mEndTime - mStartTime);
        float speed = (disX)/offsetTime;
        float translateX;
        Log.d(TAG, "speed: " + speed + " moveX: " + disX);
        // Every glow is released when the finger lifts, whichever branch follows.
        if(mLeftEdgeEffect != null && !mLeftEdgeEffect.isFinished()) {
            mLeftEdgeEffect.finish();
            mLeftEdgeEffect.onRelease();
        }
        if(mRightEdgeEffect != null && !mRightEdgeEffect.isFinished()) {
            mRightEdgeEffect.finish();
            mRightEdgeEffect.onRelease();
        }
        if(mTopEdgeEffect != null && !mTopEdgeEffect.isFinished()) {
            mTopEdgeEffect.finish();
            mTopEdgeEffect.onRelease();
        }
        if(mBottomEdgeEffect != null && !mBottomEdgeEffect.isFinished()) {
            mBottomEdgeEffect.finish();
            mBottomEdgeEffect.onRelease();
        }
        // At fitted scale, dragging outward at either end never switches, since move() left the
        // slots unmoved there.
        if(Math.abs(mCurrentScale - STATIC_MIN_SCALE)< 0.1){
            if(mPosition == 0 && disX > 0){
                return false;
            }else if(mPosition == mAdapter.getSize() - 1 && disX < 0){
                return false;
            }
            // 拖动速度很快，已经超过缓冲地带(后面需要使用onAnimationEnd 回调来设置Position)
            if(Math.abs(speed) > 1.5 && Math.abs(disX) > 50 || Math.abs(disX) > viewWidth/3){
                if(disX<0){
                    // Removing any queued switch of the same direction first keeps at most one
                    // pending.
                    mDrawHandler.removeMessages(MSG_SWITCH_NEXT);
                    mDrawHandler.obtainMessage(MSG_SWITCH_NEXT).sendToTarget();
                }else{
                    mDrawHandler.removeMessages(MSG_SWITCH_PREV);
                    mDrawHandler.obtainMessage(MSG_SWITCH_PREV).sendToTarget();
                }
            }else{
                // 回到原始位置
                startTranslateAnimation((int) disX, 0, null);

                // 通知外界该条目的放大缩小回复到最初状态了，这行代码放在这里不是很好，应该使用onAnimationEnd回调
                if (mCoverflowViewListener != null) {
                    mCoverflowViewListener.zoom(STATIC_MIN_SCALE, 0, 0, FLAG_SCALE_MIN);
                }
            }
        }else{
            // Zoomed: a release counts toward switching only while the image edge sits at the
            // half-screen clamp set in move().
            float scaleWidth = getScaleWidth(INDEX_NOW);
            translateX = getTranslateX(mCurrentMatrixList.get(INDEX_NOW));
            if(disX > 0 && translateX >= viewWidth /2) {
                mScaleEdgeCount++;
            }else if(disX < 0 && ( scaleWidth - viewWidth )+ translateX <= -viewWidth /2) {
                mScaleEdgeCount++;
            }else{
                mScaleEdgeCount = 0;
            }
            // A switch needs a fast fling above 3.5 px/ms, or repeated edge releases together with
            // speed above 2 or a drag over half the view width.
            if(Math.abs(speed) > 3.5 || mScaleEdgeCount > 1 && (Math.abs(speed) > 2 || Math.abs(disX) > viewWidth/2) ){
                if(disX<0){
                    mDrawHandler.removeMessages(MSG_SWITCH_NEXT);
                    mDrawHandler.obtainMessage(MSG_SWITCH_NEXT).sendToTarget();
                }else{
                    mDrawHandler.removeMessages(MSG_SWITCH_PREV);
                    mDrawHandler.obtainMessage(MSG_SWITCH_PREV).sendToTarget();
                }
            }
        }
        return true;
    }

    /**
     * Runs when a pinch finger lifts. Above 4× it animates back to 4× about the pinch centre;
     * example: at 5× the factor is 4/5 = 0.8. Below 1× it animates to the fitted matrix.
     */
    private boolean zoomEnd(MotionEvent event) {
        if(mCurrentScale > STATIC_MAX_SCALE){
            // 制定成STATIC_MAX_SCALE ，向STATIC_MAX_SCALE最大值靠近
            Matrix matrix = new Matrix(mCurrentMatrixList.get(INDEX_NOW));
            float scale = STATIC_MAX_SCALE/mCurrentScale;
            matrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
            startMatrixAnimation(INDEX_NOW, mCurrentMatrixList.get(INDEX_NOW), matrix, null);
            if(mCoverflowViewListener != null){
                float px = (mMidPoint.x - getTranslateX(mCurrentMatrixList.get(INDEX_NOW)))/ getScaleWidth(INDEX_NOW);
                float py = (mMidPoint.y - getTranslateY(mCurrentMatrixList.get(INDEX_NOW)))/ getScaleHeight(INDEX_NOW);
                mCoverflowViewListener.zoom(STATIC_MAX_SCALE, px, py, FLAG_SCALE_MAX);
            }
        }else if(mCurrentScale < STATIC_MIN_SCALE){
            Matrix matrix = createMatrix(mBitmapList.get(INDEX_NOW), INDEX_NOW, 1);
            startMatrixAnimation(INDEX_NOW, mCurrentMatrixList.get(INDEX_NOW), matrix, null);
            if(mCoverflowViewListener != null){
                mCoverflowViewListener.zoom(STATIC_MIN_SCALE, 0, 0, FLAG_SCALE_MIN);
            }
        }else if(mCurrentScale - STATIC_MIN_SCALE < 0.1 && mCurrentScale-STATIC_MIN_SCALE > 0){
            //  新建一个动画来做初始化
            startTranslateAnimation((int)(getTranslateX(mCurrentMatrixList.get(INDEX_NOW)) - getTranslateX(mInitMatrixList.get(INDEX_NOW))), 0, null);
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Events the gesture detector reports as handled, such as the second tap of a double tap,
        // skip the drag and zoom logic.
        if(mGestureDetector.onTouchEvent(event)){
            return true;
        }else{
            mCurrentScale = getTouchScale(INDEX_NOW);
            Log.d(TAG, "currentScale: " + mCurrentScale);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartTime = event.getEventTime();
                    mStartPoint = new PointF(event.getX(), event.getY());
                    // mPrePoint initially shares the start point object; ACTION_MOVE later
                    // replaces it with new objects, so mStartPoint keeps the down position.
                    mPrePoint = mStartPoint;
                    mMode = MODE_DRAG;
                    if (mCoverflowViewListener != null) {
                        mCoverflowViewListener.stopPlay();
                    }
                    break;
                // A second finger switches to zoom. The pivot is updated only when the fingers are
                // more than 10 px apart; otherwise the previous pivot is kept. Neighbour slots are
                // reset to rest so no slide offset lingers.
                case MotionEvent.ACTION_POINTER_DOWN:
                    mMode = MODE_ZOOM;
                    mStartDistance = distance(event);
                    if (mStartDistance > 10f) {
                        mMidPoint = mid(event);
                    }
                    mPreDistance = mStartDistance;
                    for(int i=0; i<mCurrentMatrixList.size(); i++){
                        Matrix matrix = new Matrix(mInitMatrixList.get(i));
                        if(i == INDEX_NOW){
                            continue;
                        }
                        mCurrentMatrixList.set(i, matrix);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // mPrePoint is updated after move(), so each call sees only this event's
                    // motion.
                    if (mMode == MODE_DRAG) {
                        move(event);
                        mPrePoint = new PointF(event.getX(), event.getY());
                    } else if (mMode == MODE_ZOOM) {
                        float endDistance = distance(event);
                        // mPreDistance is refreshed whether or not zoom() applied the step, so
                        // each step is relative to the last event rather than compounding.
                        if (endDistance > 10f) {
                            if(zoom(event)){
                                mPreDistance = endDistance;
                            }else{
                                mPreDistance = endDistance;
                            }
                        }
                    }
                    mDrawHandler.obtainMessage(MSG_UPDATE_UI).sendToTarget();
                    break;
                // Only a drag can trigger a page switch; the frame is then drawn at once on the
                // calling thread.
                case MotionEvent.ACTION_UP:
                    mEndTime = event.getEventTime();
                    mEndPoint.set(event.getX(), event.getY());
                    if (mMode == MODE_DRAG) {
                        moveEnd(event);
                    }
                    doDraw(getHolder());
                    break;
                // Clearing the mode stops the remaining finger from dragging or zooming until the
                // next ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    mMode = 0;
                    zoomEnd(event);
                    break;
            }
        }
        return true;
    }

    private float mStartDistance ;
    private float mPreDistance;
    private long mStartTime = 0;
    private long mEndTime = 0;

    /**
     * getCount bounds setPosition. getSize is the number of positions used for edge checks and
     * switch limits. getBitmap may return null, and may be asked for index -1 or getSize() when
     * the middle slot is at an end.
     */
    public interface CoverflowViewAdapter {
        int getCount();

        int getSize();

        /**
         *
         * @param idx 将要生成的bitmap
         * @param position 当前屏幕显示的bitmap
         * @return bitmap
         */
        Bitmap getBitmap(int idx, int position);
    }

    /**
     * Receives position changes, slide starts, surface size, zoom and pan. Zoom and pan are given
     * as fractions of the image size with a FLAG value. toggleShowSideBar is called on a confirmed
     * single tap.
     */
    public interface CoverflowViewListener {
        void setPosition(int idx);
        void next();
        void prev();
        void onSizeChange(int w, int h);
        void zoom(float scale, float px, float py, int flag);
        void move(float x, float y, int flag);
        void stopPlay();
        void toggleShowSideBar();
    }

    /**
     * Distance between the first two pointers, so the event must carry at least two.
     */
    private float distance(MotionEvent event){
        float x = event.getX(1)-event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return FloatMath.sqrt(x*x + y*y);
    }

    /**
     * Midpoint of the first two pointers.
     */
    private PointF mid(MotionEvent event){
        float x = (event.getX(1) + event.getX(0))/2;
        float y = (event.getY(1) + event.getY(0))/2;
        return new PointF(x, y);
    }

    /**
     * what codes handled by DrawHandler; MSG_IMAGE_LOAD_OK carries the adapter index as obj.
     */
    public static final int MSG_UPDATE_UI = 1;
    public static final int MSG_SWITCH_NEXT = 2;
    public static final int MSG_SWITCH_PREV = 3;
    public static final int MSG_ANIMATION_STOP = 5;
    public static final int MSG_LOADING = 7;
    public static final int MSG_IMAGE_LOAD_OK = 8;
    public static final int MSG_THUMBNAIL_LOAD_OK = 9;

    /**
     * Runs on LoopThread's looper, so its draws, switches and loads run off the UI thread.
     */
    class DrawHandler extends Handler {
        public DrawHandler(Looper looper){
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    // Draw requests already queued are dropped, since this draw shows the latest
                    // matrices.
                    mDrawHandler.removeMessages(MSG_UPDATE_UI);
                    doDraw(getHolder());
                    break;
                // Ending the slide fires its end listener, completing any pending slot shift.
                case MSG_ANIMATION_STOP:
                    stopTranslateAnimation();
                    break;
                case MSG_SWITCH_NEXT:
                    switchBitmapNext();
                    break;
                case MSG_SWITCH_PREV:
                    switchBitmapPrev();
                    break;
                case MSG_LOADING:
                    // rotate the loading placeholder of every slot that maps to a valid position
                    boolean bDraw = false;
                    for (int i = 0; i <= 2; i++) {
                        Bitmap bitmap = mBitmapList.get(i);
                        Matrix matrix = mCurrentMatrixList.get(i);
                        if (bitmap != null && bitmap == mLoadBitmap) {
                            // Slot i maps to index mPosition + i - 1, and its placeholder spins
                            // only if that index exists. Example: at mPosition 0, slot 0 maps to
                            // -1 and stays still.
                            if (mPosition - (1 - i) >= 0 && mPosition + i - 1 < mAdapter.getSize()) {
                                // Rotates the matrix in place by 30° about the bitmap centre;
                                // preRotate applies the turn in bitmap space, before the fit
                                // scale.
                                matrix.preRotate(30, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                bDraw = true;
                            }
                        }
                    }
                    if (bDraw) {
                        mDrawHandler.obtainMessage(MSG_UPDATE_UI).sendToTarget();
                    }
                    // Reschedules itself every 100 ms for as long as the looper runs.
                    Message message = Message.obtain(mDrawHandler, MSG_LOADING);
                    mDrawHandler.sendMessageDelayed(message, 100);
                    break;
                case MSG_IMAGE_LOAD_OK:
                    // obj is read through toString, so an Integer index is accepted.
                    int idx = Integer.parseInt(msg.obj.toString());
                    Log.d(TAG, "idx: " + idx + " Position: " + mPosition);
                    int position = mPosition;
                    Bitmap bm;
                    // Only indices within one of the current position are applied. Example:
                    // mPosition 5 with idx 6 fills slot 2. A stale index after a switch, or a null
                    // from the adapter, leaves the slot unchanged.
                    switch (idx - position){
                        case -1:
                            bm = mAdapter.getBitmap(idx, position);
                            if(bm != null){
                                setBitmap(bm, 0, true);
                            }
                            break;
                        case 0:
                            bm = mAdapter.getBitmap(idx, position);
                            if(bm != null){
                                setBitmap(bm, 1, true);
                            }
                            break;
                        case 1:
                            bm = mAdapter.getBitmap(idx, position);
                            if(bm != null){
                                setBitmap(bm, 2, true);
                            }
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Handles double tap, which zooms, and confirmed single tap, which toggles the side bar.
     */
    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event){
            // The running slide is ended asynchronously on the looper thread, while the matrix
            // animation of the current slot is ended here.
            mDrawHandler.obtainMessage(MSG_ANIMATION_STOP).sendToTarget();
            stopMatrixAnimation(INDEX_NOW);
            float currentScale = getTouchScale(INDEX_NOW);
            int zoom = FLAG_SCALE_MIN;
            if(mBitmapList.get(INDEX_NOW) == mLoadBitmap){
                return true;
            }
            Log.d(TAG, "onDoubleTap currentScale: " + currentScale);
            float scale;
            // Toggles between fitted and 4×: a zoomed image returns to 1×, otherwise it zooms to
            // 4× about the tap point.
            if(currentScale > 1){
                scale = STATIC_MIN_SCALE;
                zoom = FLAG_SCALE_MIN;
            }else{
                scale = STATIC_MAX_SCALE;
                zoom = FLAG_SCALE_MAX;
            }
            for(int i=0; i<mCurrentMatrixList.size(); i++){
                Matrix matrix = new Matrix(mInitMatrixList.get(i));
                if(i == 1){
                    continue;
                }
                mCurrentMatrixList.set(i, matrix);
            }
            Log.d(TAG, "onDoubleTap scale: " + scale);
            PointF pointF = new PointF(event.getX(), event.getY());
            // The target is built from the fitted matrix, so any pan is discarded and the scale is
            // absolute, not multiplied by the current zoom.
            Matrix matrix = new Matrix(mInitMatrixList.get(INDEX_NOW));
            matrix.postScale(scale, scale, pointF.x, pointF.y);
            startMatrixAnimation(INDEX_NOW, mCurrentMatrixList.get(INDEX_NOW), matrix, null);
            if(mCoverflowViewListener != null){
                float px = (pointF.x - getTranslateX(mCurrentMatrixList.get(INDEX_NOW)))/ getScaleWidth(INDEX_NOW);
                float py = (pointF.y - getTranslateY(mCurrentMatrixList.get(INDEX_NOW)))/ getScaleHeight(INDEX_NOW);
                mCoverflowViewListener.zoom(scale, px, py, zoom);
            }
            mMode = MODE_DOUBLE;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(mCoverflowViewListener != null){
                mCoverflowViewListener.toggleShowSideBar();
            }
            Log.d(TAG, "onSingleTapConfirmed");
            mMode = MODE_SINGLE;
            return true;
        }
    }

    /**
     * Replaces HandlerThread's run to prepare its own looper, store it, create the DrawHandler and
     * start the placeholder spin loop.
     */
    class LoopThread extends HandlerThread {

        SurfaceHolder surfaceHolder;

        private Looper mLooper;

        LoopThread(SurfaceHolder surfaceHolder) {
            super("LoopThread");
            this.surfaceHolder = surfaceHolder;
            Log.d(TAG, "LoopThread create");
        }

        /**
         * Returns the looper stored by run, which is null until the thread has reached
         * Looper.prepare.
         */
        public Looper getLooper(){
            return mLooper;
        }

        public void run() {
            Looper.prepare();
            mLooper = Looper.myLooper();
            mDrawHandler = new DrawHandler(mLooper);
            Message message = Message.obtain(mDrawHandler, MSG_LOADING);
            mDrawHandler.sendMessageDelayed(message, 100);
            Looper.loop();
        }
    }

    /**
     * 生成下个图片对应的bitmap和matrix，并且播放滑动动画
     * 因为是一个动画 animation需要等到 动画结束后，才改变mPosition的值
     */
    private void switchBitmapNext(){
        // 上一次的切换动画
        stopTranslateAnimation();
        Log.d(TAG, "$$$$$$$$$$switchBitmapNext mPosition: " + mPosition);
        // At the last position nothing slides; mPosition is only clamped.
        if(mPosition >= mAdapter.getSize() - 1){
            mPosition = mAdapter.getSize() - 1;
        }else{
            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation){
                    // The slot shift happens when the slide ends. Until then getPosition still
                    // returns the old index. Example: 3 becomes 4, the bitmaps shift one slot
                    // left, and index 5 is requested for slot 2.
                    mPosition++;
                    if(mPosition > mAdapter.getSize() - 1){
                        mPosition = mAdapter.getSize()-1;
                    }else{
                        Log.d(TAG, "===========>>>>>>>>>onAnimationEnd: =============" + mPosition);
                        // Bitmaps move between slots without recycling, and setBitmap refits each
                        // one at its new slot offset.
                        setBitmap(mBitmapList.get(INDEX_NOW), INDEX_PREV, false);
                        setBitmap(mBitmapList.get(INDEX_NEXT), INDEX_NOW, false);
                        setBitmap(null, INDEX_NEXT, false);
                        Message.obtain(mDrawHandler, MSG_IMAGE_LOAD_OK, mPosition+1).sendToTarget();
                        if(mCoverflowViewListener != null){
                            mCoverflowViewListener.setPosition(mPosition);
                        }
                        super.onAnimationEnd(animation);
                    }
                }
            };
            // The slide starts from the finger's drag offset so it continues from where the finger
            // left it, and ends one page to the left.
            startTranslateAnimation((int)(mEndPoint.x - mStartPoint.x),-viewWidth - DIVIDER_WIDTH, listener);
            if(mCoverflowViewListener != null){
                // The listener hears next() when the slide starts and setPosition when it ends.
                mCoverflowViewListener.next();
            }
        }
    }

    /**
     * 生成上个图片对应的bitmap和matrix
     * 因为是一个动画 animation需要等到 动画结束后，才改变mPosition的值
     */
    private void switchBitmapPrev(){
        // Ending the previous slide first applies its slot shift, so this check sees the updated
        // position.
        stopTranslateAnimation();
        Log.d(TAG, "$$$$$$$$$$$$$$$$switchBitmapPrev mPosition: " + mPosition);
        if(mPosition <= 0){
            mPosition = 0;
        }else{
            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    // Mirror of the next switch: the bitmaps shift one slot right, the previous
                    // slot gets the placeholder, and index mPosition - 1 is requested.
                    mPosition--;
                    if(mPosition < 0){
                        mPosition = 0;
                    }else{
                        setBitmap(mBitmapList.get(INDEX_NOW), INDEX_NEXT, false);
                        setBitmap(mBitmapList.get(INDEX_PREV), INDEX_NOW, false);
                        setBitmap(null, INDEX_PREV, false);
                        Message.obtain(mDrawHandler, MSG_IMAGE_LOAD_OK, mPosition-1).sendToTarget();
                        if(mCoverflowViewListener != null){
                            mCoverflowViewListener.setPosition(mPosition);
                        }
                    }
                }
            };
            // Slides from the drag offset to one page right.
            startTranslateAnimation((int)(mEndPoint.x - mStartPoint.x), viewWidth + DIVIDER_WIDTH, listener);
            if(mCoverflowViewListener != null){
                mCoverflowViewListener.prev();
            }
        }

    }

    public boolean setPosition(int position){
        // Accepts 0 to getCount() inclusive; the same position returns true without redrawing.
        if(position < 0 || position > mAdapter.getCount()){
            return false;
        }
        if(position == mPosition){
            return true;
        }
        // A programmatic switch has no finger drag to continue from.
        mEndPoint.set(mStartPoint.x, mStartPoint.y);
        // A neighbouring position slides like a swipe, and mPosition changes only when that
        // animation ends.
        if(position == mPosition+1){
            switchBitmapNext();
            return true;
        }
        if(position == mPosition-1){
            switchBitmapPrev();
            return true;
        }
        // Any other position jumps: all three slots reload from the adapter and their old bitmaps
        // are recycled. A null from the adapter, as at either end, leaves the placeholder in that
        // slot.
        mPosition = position;
        Bitmap bitmap;
        bitmap = mAdapter.getBitmap(mPosition, mPosition);
        setBitmap(bitmap, INDEX_NOW, true);
        bitmap = mAdapter.getBitmap(mPosition - 1, mPosition);
        setBitmap(bitmap, INDEX_PREV, true);
        bitmap = mAdapter.getBitmap(mPosition + 1, mPosition);
        setBitmap(bitmap, INDEX_NEXT, true);
        if(mCoverflowViewListener != null){
            mCoverflowViewListener.setPosition(mPosition);
        }
        return true;
    }
}
