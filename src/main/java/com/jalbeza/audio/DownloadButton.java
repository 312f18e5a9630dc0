/*
 * A frame that stacks same-size square layers to show a download control's states: an outlined
 * circle, a spinning arc, a filled circle, an icon and a CusImage progress view. Both constructors
 * run the same steps in a fixed order (views, paints, animation, size, paths, bitmaps) because
 * later steps read what earlier ones set, above all pix. After that, startSpin, stopSpin,
 * startDownload, setDownloadProgress, setDownloadSuccess and reset only swap layer visibility, the
 * icon bitmap and the rotation.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/*
 * 下载控件，显示下载按钮，形状为一个Download的下箭头
 * 下载的过程中为正在下载的圆形，一个运动的弧在套在外层圆圈上，并且百分比随下载过程增长。
 * 完成下载将会有一个打钩的效果，并显示打钩按钮。
 * */
public class DownloadButton extends FrameLayout {

	/**
	 * Built with a reference to this button and hidden until a download shows progress.
	 */
	public CusImage progressImageView;
	//default button icon
    private ImageView buttonImageView;
	//round border
    private ImageView fullCircleImageView;
    private ImageView arcImageView;   //rotating arc
    private ImageView fillCircleImageView;  //finished filled circle
    
    /** form to draw a download symbol */
	private Path download_triangle;
	private Path download_rectangle;
	private Path stop;
	private Path tick;
	private Path play;
    //downloadIconBmp default position icon, stopIconBmp downloading icon, tickIconBmp final select icon
    private Bitmap downloadIconBmp, stopIconBmp, tickIconBmp;

    //stroke color line width=3, icon color, fillcolor final background, final icon color
    private Paint stroke_color, icon_color, fill_color, final_icon_color;
	public int tag;
	private RotateAnimation arcRotation;
	//button size in pixels, derived from the screen area
	public int pix = 0;
	/**
	 * Inset 5% of pix on each side, e.g. pix 200 gives 10 to 190; every circle and arc in init is
	 * drawn in it.
	 */
	public RectF rect;
	
	/*
	 * 解析显示屏、像素，创建画图对象
	 * */
	public DownloadButton(Context context) {
		super(context);
		// Only this constructor sets a fixed background color; the attribute constructor leaves
		// the background to the layout.
		this.setBackgroundColor(0xff00ffff);
		initialise();
		setpaint();
		setAnimation();
		// pix must be set here before iconCreate and init, which size paths and bitmaps from it; a
		// pix of 0 would make Bitmap.createBitmap throw.
		displayMetrics();
		iconCreate();
		init();
	}

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
		setpaint();
		setAnimation();
		displayMetrics();
		iconCreate();
		init();
	}
	
	/*
	 * 定义控件类型
	 * */
	private void initialise () {
	    
	    // Only the frame itself is made clickable; every child is set non-clickable so taps reach
	    // the frame's listener.
	    progressImageView=new CusImage(getContext(), this);
	    buttonImageView=new ImageView(getContext());
	    fullCircleImageView = new ImageView(getContext());
	    arcImageView= new ImageView(getContext());
	    fillCircleImageView=new ImageView(getContext());
	    progressImageView.setClickable(false);
	    buttonImageView.setClickable(false);
	    fullCircleImageView.setClickable(false);
	    arcImageView.setClickable(false);
	    progressImageView.setClickable(false);
	    setClickable(true);
	    fillCircleImageView.setClickable(false);
	}
	
	/*
	 * 设定画笔属性
	 * 边框颜色、宽度，图标颜色，完成时图标颜色
	 * */
	private void setpaint () {
		// line to spine down button
		stroke_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke_color.setAntiAlias(true);
		stroke_color.setColor(Color.rgb(0, 161, 234));
		stroke_color.setStrokeWidth(3f);
		stroke_color.setStyle(Paint.Style.STROKE);

		icon_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		icon_color.setColor(Color.rgb(0, 161, 234));
		icon_color.setStyle(Paint.Style.FILL_AND_STROKE);// fill with colour of
															// icon colour_paint
		icon_color.setAntiAlias(true);

		final_icon_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		final_icon_color.setColor(Color.WHITE);// to display initial stage to tick
		final_icon_color.setStrokeWidth(12f);
		final_icon_color.setStyle(Paint.Style.STROKE);
		final_icon_color.setAntiAlias(true);

		fill_color = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill_color.setColor(Color.rgb(0, 161, 234));
		fill_color.setStyle(Paint.Style.FILL_AND_STROKE);// to display final satge of
													// donwload by getting filled
													// circle
		fill_color.setAntiAlias(true);
	}
	
	/*
	 * 设定动画属性
	 * -1表示一直循环，弧线长度，每次动画完成、隐藏
	 * */
	private void setAnimation () {
		// One full turn about the centre every 2000 ms, repeating without end at constant speed;
		// the same object is reused and cancelled by stopSpin, setDownloadSuccess and reset.
		arcRotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);// to rotate after
		// download started
		arcRotation.setRepeatCount(Animation.INFINITE);
		arcRotation.setRepeatMode(Animation.RESTART);
		arcRotation.setStartTime(Animation.START_ON_FIRST_FRAME);
		arcRotation.setDuration(2000);
		arcRotation.setFillAfter(true);
		arcRotation.setInterpolator(new LinearInterpolator());
	}
	
	/*
	 * 设定最长直径
	 * */
	private void displayMetrics () {
		DisplayMetrics displayMetrics = getContext().getResources()
				.getDisplayMetrics();
		// Square side from screen area: sqrt(width*height*SCALE_FACTOR); for example a 1080x1920
		// screen with a factor of 0.01 gives sqrt(20736) = 144.
		pix = (int) Math.sqrt(displayMetrics.widthPixels
				* displayMetrics.heightPixels * CusImage.SCALE_FACTOR);
	}
	
	/*
	 * 画path形状
	 * */
	private void iconCreate () {
		// All shapes are fractions of pix in integer arithmetic, so coordinates truncate; e.g.
		// with pix 144 the stop square spans 54 to 89.
		int px = pix;
		play = new Path();
		play.moveTo(px*40/100,px*36/100);
		play.lineTo(px*40/100, px*63/100);
		play.lineTo(px*69/100, px*50/100);
		play.close();
		//Stop symbol
		stop = new Path();
		stop.moveTo(px*38/100,px*38/100);
		stop.lineTo(px*62/100,px*38/100);
		stop.lineTo(px*62/100,px*62/100);
		stop.lineTo(px*38/100,px*62/100);
		stop.close();
		// Triangle of download symbol
		download_triangle = new Path();
		// The downward arrow: a triangle from x 0.375 to 0.625 of pix with its tip 0.125*pix below
		// its base, and a stem 0.125*pix wide ending on that base; both are shifted down by
		// 0.0625-0.03 of pix.
		download_triangle.moveTo(px*375/1000,px/2+px*625/10000 - px*3/100);
		download_triangle.lineTo(px/2,px*625/1000+px*625/10000 - px*3/100);
		download_triangle.lineTo(px*625/1000,px/2+px*625/10000 - px*3/100);
		download_triangle.close();
		// Rectangle of download symbol
		download_rectangle = new Path();
		download_rectangle.moveTo(px*4375/10000,px/2+px*625/10000 - px*3/100);
		download_rectangle.lineTo(px*5625/10000,px/2+px*625/10000 - px*3/100);
		download_rectangle.lineTo(px*5625/10000,px*375/1000+px*625/10000 - px*3/100);
		download_rectangle.lineTo(px*4375/10000,px*375/1000+px*625/10000 - px*3/100);
		download_rectangle.close();
		// tick symbol
		tick = new Path();
		// Left open because it is stroked, not filled, with the 12 px white paint over the filled
		// circle.
		tick.moveTo(px*30/100,px*50/100);
		tick.lineTo(px*45/100,px*625/1000);
		tick.lineTo(px*65/100,px*350/1000);
	}
	
	/*
	 * 设定图层格式，设定图层属性，完成时在顶层
	 * */
    public void init() {
		// Each layer is a pix-square bitmap drawn once here; children are added bottom to top, so
		// the icon and then the progress view draw above the circles. A second call would add
		// views that already have this parent, which addView rejects.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(2, 2, 2, 2);
		fillCircleImageView.setVisibility(GONE);
		Bitmap fullCircleBmp = Bitmap.createBitmap(pix, pix,
				Bitmap.Config.ARGB_8888);
		Bitmap arcBmp = Bitmap.createBitmap(pix, pix,
				Bitmap.Config.ARGB_8888);
		Bitmap fillCircleBmp = Bitmap.createBitmap(pix, pix,
				Bitmap.Config.ARGB_8888);

		downloadIconBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
		stopIconBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
		tickIconBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
		
		Canvas downloadIconBmpCanvas = new Canvas(downloadIconBmp);
		Canvas stopIconBmpCanvas = new Canvas(stopIconBmp);
		Canvas tickIconBmpCanvas = new Canvas(tickIconBmp);
		Canvas fillCircleBmpCanvas = new Canvas(fillCircleBmp);
		Canvas fullCircleBmpCanvas = new Canvas(fullCircleBmp);
		Canvas arcBmpCanvas = new Canvas(arcBmp);
		int px = pix;
		this.rect = new RectF((float)(px*0.05), (float)(px*0.05), (float)(px*0.95), (float)(px*0.95));
		
		downloadIconBmpCanvas.drawPath(download_triangle, fill_color); // Triangle of download symbol
		downloadIconBmpCanvas.drawPath(download_rectangle, fill_color);
		stopIconBmpCanvas.drawPath(stop, icon_color); // stop path
		tickIconBmpCanvas.drawPath(tick, final_icon_color); // tick path
		fullCircleBmpCanvas.drawArc(this.rect, 0.0f, 360.0f, false, stroke_color); // Border of circle that is drawn during download
		fillCircleBmpCanvas.drawArc(this.rect, 0.0f, 360.0f, false, fill_color); // Finished download, a filled circle is drawn
		// The arc covers 340 degrees from -80, leaving a 20 degree gap that makes the rotation
		// visible.
		arcBmpCanvas.drawArc(this.rect, -80.0f, 340.0f, false, stroke_color); // moving arc is drawing during download
		
		//display bitmap on imageview
		//初始下載按鈕區
		buttonImageView.setImageBitmap(downloadIconBmp);
		fillCircleImageView.setImageBitmap(fillCircleBmp);
		fullCircleImageView.setImageBitmap(fullCircleBmp);
		arcImageView.setImageBitmap(arcBmp);
		progressImageView.setVisibility(GONE);
		//将这些元件的画面依次出现在控件区内
		//外围圆圈，动画弧线，填充圆圈，按钮
		addView(fullCircleImageView, layoutParams);
		addView(arcImageView, layoutParams); 
		addView(fillCircleImageView, layoutParams);
		addView(buttonImageView, layoutParams); 
		addView(progressImageView, layoutParams);
	}
	
	/*
	 * 開始旋轉：隱藏外圍圓圈，顯示旋轉弧線
	 * */
	public void startSpin() {
		// Hides the outline and shows the arc; the rotation starts only if it is not already
		// running, so repeated calls do not restart it.
		fullCircleImageView.setVisibility(View.GONE);
		arcImageView.setVisibility(View.VISIBLE);
		if(arcRotation.hasStarted() && !arcRotation.hasEnded()) {
			return;
		}
		arcImageView.startAnimation(arcRotation);		
	}
	/*
	 * 停止旋轉動畫，同時讓完全圓圈重新顯示
	 * */
	public void stopSpin() {
		arcRotation.cancel();
		arcImageView.setVisibility(View.GONE);
		fullCircleImageView.setVisibility(View.VISIBLE);
	}
	
	//开始下载，显示停止按钮和进度
	public void startDownload() {
		// Swaps the icon for the stop square and shows progress; spin and circles are left as they
		// are.
		buttonImageView.setImageBitmap(stopIconBmp);
		buttonImageView.setVisibility(View.VISIBLE);
		progressImageView.setVisibility(View.VISIBLE);
	}
	//停止旋轉，顯示下載進度
    public void setDownloadProgress(int progress) {
        // Each progress update stops the spin first, so the arc gives way to the outline and the
        // CusImage progress.
        stopSpin();
        progressImageView.setVisibility(View.VISIBLE);
        progressImageView.setupprogress(progress);
    }
	/**Download finishes. Finished circle will be drawn. Animation is reset. The button shows a tick.*/
	/* 下載完成之後，隱藏進度顯示，下載動畫
	 * 完成動畫重置，顯示打鉤按鈕
	 * */
	public void setDownloadSuccess() {
		// Clears progress and the arc, then shows the filled circle under a tick; the outline's
		// visibility is left unchanged beneath the filled circle.
		progressImageView.reset();
		progressImageView.setVisibility(View.GONE);
		fillCircleImageView.setVisibility(View.VISIBLE);
		arcRotation.cancel();
		arcImageView.clearAnimation();
		arcImageView.setVisibility(View.GONE);
		buttonImageView.setVisibility(VISIBLE);
		buttonImageView.setImageBitmap(tickIconBmp);
	}
	
	/**The button is back in its initial download status*/
	/*
	 * 進度顯示不可見，完成圖層不可見，動畫取消，弧線圖層不可見，外層圓圈顯示，按鈕圖區置入下載
	 * */
	public void reset() {
		// Returns every layer to the start state; unlike setDownloadSuccess it does not force the
		// icon view visible.
		progressImageView.reset();
		progressImageView.setVisibility(View.GONE);
		fillCircleImageView.setVisibility(View.GONE);
		arcRotation.cancel();
		arcImageView.clearAnimation();
		arcImageView.setVisibility(View.GONE);
		fullCircleImageView.setVisibility(View.VISIBLE);
		buttonImageView.setImageBitmap(downloadIconBmp);
	}
}
