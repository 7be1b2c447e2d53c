/*
 * A custom Android view that draws both the lobby room and a four-seat tile table on a fixed
 * 800x480 logical canvas scaled to the real layout, and turns touches into calls on the shared
 * GameManager. The first layout computes the scale factors and starts a Timer that redraws every
 * 25 ms, pings the game manager when its waiting time runs out, and ends the intro screen and
 * score overlays after fixed delays. onDraw and onTouchEvent both hold the static lock, so a touch
 * never changes GameManager lists while they are being drawn. A gesture runs pressed, dragged,
 * released: pressed records what was picked in state and selected, released maps the drop point
 * through findPlace to a GameManager action and then calls unselect. The lobby is shown whenever
 * gm.tableId is 0.
 */
package telrafen.yuzbironline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class GameView extends View{
	
	public static final int IN_ROOM = 0, IN_GAME_AVL = 1, IN_GAME_NAVL=2;
	/**
	 * Touches are ignored until this is true; the update task sets it once the 3-second intro ends
	 * and clears it while a score overlay is shown.
	 */
	boolean inputActive;
	/**
	 * Static, so every GameView instance shares it; the constructor also copies gm.playersData
	 * under it.
	 */
	public static final Object lock = new Object();
	
	int heg;
	Bitmap istaka;
	Bitmap tabla, tablaActive;
	Checker selected;
	/**
	 * Size of one tile cell in the stones sheet, set in the constructor; cw starts at 1 so it is
	 * nonzero before that.
	 */
	int cw=1, ch;
	/**
	 * bcw and bch give the fixed size of tiles drawn on the boards; gamewid is the logical width
	 * that all coordinates use.
	 */
	int bcw, bch, gamewid;
	/**
	 * sx and sy hold the pointer position of the dragged tile in logical coordinates;
	 * selectedIndex is the lobby button under the finger, with -1 meaning none.
	 */
	float sx, sy, selectedIndex;
	protected long mPeriod = 25;
	/**
	 * started becomes true when the first layout starts the timer, and resume restarts the timer
	 * only in that case; unlocked is set only by sensor events.
	 */
	boolean unlocked, started;
	private Timer mUpdateTimer;
	/**
	 * Lobby snapshot drawn by drawRoom; it changes only through setPlayersData or the copy made in
	 * the constructor.
	 */
	private Hashtable<String, Player> playersData;
	Paint pr, pw, pt, pb, pbl, pscr;
	Paint alpaint;
	/**
	 * Sorted player names; their order fixes which lobby button, counting from index 2, belongs to
	 * which player.
	 */
	String [] nameList;
	/**
	 * Indexed by a gm.silenceList entry: 0 selects the mute image and 1 the muted one.
	 */
	Bitmap[] silList = new Bitmap[2];
	boolean initScr = true;
	long initTime = System.currentTimeMillis();
	/**
	 * Ratio from the 800x480 logical space to the view's pixels, set in onLayout.
	 */
	float scaleX = 0.5f, scaleY = 0.5f;
	String new_game_starting = "Yeni oyun ba\u00felat\u00fdl\u00fdyor";
	/**
	 * Shown by pressed when the player tries to take a tile after already taking one this turn.
	 */
	String checker_taken = "Ta\u00fe \u00e7ektiniz. \u00deimdi ta\u00fe atman\u00fdz gerek.";
	/**
	 * Shown by pressed when the player tries to take a tile outside their turn.
	 */
	String not_your_turn = "S\u00fdra sizde de\u00f0il";
	public GameView(YuzbironlineActivity context,GameManager gm){
		super(context);
		ctx = context;
		this.gm = gm;
		try{

			stones = getImage(R.drawable.stones);
			empty = getImage(R.drawable.empty);
			otur1 = getImage(R.drawable.otur1);
			otur2 = getImage(R.drawable.otur2);
			otur3 = getImage(R.drawable.otur3);
			oyna1 = getImage(R.drawable.hemenoyna1);
			oyna2 = getImage(R.drawable.hemenoyna2);
			yenile1 = getImage(R.drawable.yenile1);
			yenile2 = getImage(R.drawable.yenile2);
			scroll = getImage(R.drawable.scroll);
			arka = getImage(R.drawable.arka);
			skortap = getImage(R.drawable.skortap);
			mute = getImage(R.drawable.mute);
			muted = getImage(R.drawable.muted);
			turn = getImage(R.drawable.turn);
			bubble = getImage(R.drawable.bubble);
			oyunlar = getImage(R.drawable.oyunlar);
			kredial = getImage(R.drawable.kredial);
			silList[0] = mute;
			silList[1] = muted;
		}catch (Exception e) {
			e.printStackTrace();
		}
		// The stones sheet is a grid of 13 columns by 5 rows; drawChecker cuts tiles out of it
		// using these cell sizes.
		cw = stones.getWidth() / 13;
		ch = stones.getHeight() / 5;
		bcw = 30;
		bch = 40;
		
		gamewid = 800;
		
		pw = new Paint(); pw.setARGB(255, 255, 222, 180); pw.setAntiAlias(true);
		pw.setTextSize(25);
		pb = new Paint(); pb.setARGB(255, 0, 172, 213); pb.setAntiAlias(true); pb.setTextSize(25);
		pr = new Paint(); pr.setARGB(130, 230, 30, 70); pr.setStyle(Style.STROKE); pr.setStrokeWidth(7.0f);
		pt = new Paint(); pt.setTextSize(15); pt.setAntiAlias(true); pt.setARGB(255, 0, 172, 213);
		pscr = new Paint(); pscr.setTextSize(19); pscr.setARGB(255, 255, 222, 180); pscr.setAntiAlias(true);
		pbl = new Paint(); pbl.setARGB(255, 35, 12, 30); pbl.setAntiAlias(true); pbl.setTextSize(27);
		alpaint = new Paint(); alpaint.setARGB(177, 115, 175, 255);
		texHeg = 45; adHeg = 75;
		// With adHeg at 75 this adds (75-75)/2 = 0, so the lobby content starts at y 75.
		adHeg += (75 - adHeg)/2;
		// Starting the scroll thumb at adHeg makes the first lobby scroll offset 0.
		cursor = adHeg;
		cursorWid = 50;
		btheg = 50;
		btwid = 375;
		margin = 10;
		oyunlarwid = 180;
		oyunlarheg = 60;
		sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE); 
		// registered tracks the listener so unregisterListener and resume neither unregister twice
		// nor register twice.
		sm.registerListener(sensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		registered = true;
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		setFocusable(true);
		gm.showLongMessage(gm.desc_1);
		synchronized (lock) {
			// nameList stays null here, so no player buttons are drawn until setPlayersData runs.
			playersData = new Hashtable<String, Player>(gm.playersData);
		}
	}
	public void unregisterListener(){
		if (registered) {
			sm.unregisterListener(sensorListener);
		}
		registered = false;
	}
	/**
	 * Keeps the given map itself and rebuilds the sorted name list from its keys; released passes
	 * in a fresh copy when the refresh button is used.
	 */
	public void setPlayersData(Hashtable<String, Player> pData){
		playersData = pData;
		nameList = playersData.keySet().toArray(new String[0]);
		Arrays.sort(nameList);
	}
	
	/**
	 * Decodes a resource in two passes: first only the bounds, then the pixels with a power-of-two
	 * sample size that keeps the larger side near IMAGE_MAX_SIZE. With a limit of 2000 and a
	 * 4000-pixel side, log(0.5)/log(0.5) gives 1, so scale is 2; 8000 pixels gives 4; 3000 pixels
	 * gives 0.585, which rounds to 1, so scale 2. An IOException is printed and null is returned.
	 */
	public Bitmap getImage(int id){
		Bitmap b = null;
		try{
			Options o = new BitmapFactory.Options();
	
		    o.inJustDecodeBounds = true;
		    InputStream is = ctx.getResources().openRawResource(id);
		    BitmapFactory.decodeStream(is, null, o);
		    // Rewinds the stream so that the second decode reads the image from its start.
		    is.reset();

		    int scale = 1;
		    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
		        scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
		           (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		    }
	
		    Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
		    o2.inPurgeable = true;
		    
		    b = BitmapFactory.decodeStream(is, null, o2);		    
		    
		    is.close();
		
		}catch(IOException e){
			e.printStackTrace();
		}
		return b;
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	//r en gniş(genişlik), b en yüksek(yükseklik) verdiği değerler öyle
        super.onLayout(changed, l, t, r, b);
        {
        	// Right and bottom edges divided by the logical size; a 1600x960 layout gives a scale
        	// of 2 on both axes.
        	scaleX = r/800.0f;
        	scaleY = b/480.0f;
        	gamewid = 800;
        	heg = 480;
        	System.out.println("boyutlar: "+gamewid+" "+heg);
        }

        try{
        	// Only the first layout starts the timer; later layouts only update the scale.
        	if (mUpdateTimer == null) {
    			started = true;
    			startUpdateTimer();
    		}
        }catch (Exception e) {
			e.printStackTrace();
		}
        
        
    }

    /**
     * Cancels any running timer first, so only one UpdateTask schedule is ever active; the first
     * tick runs at once.
     */
    protected void startUpdateTimer() {
    	System.out.println("started");
		stopUpdateTimer();
		mUpdateTimer = new Timer();
		mUpdateTimer.schedule(new UpdateTask(), 0, mPeriod);
	}

   
	/**
	 * Stop timer
	 */
	protected void stopUpdateTimer() {
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
	}

	
	/**
	 * Stops redraws and sensor events; resume turns both back on.
	 */
	public void halt() {
		stopUpdateTimer();
		unregisterListener();
	}

	public void resume() {
		System.out.println("resumed.....");
		if (!registered) {
			sm.registerListener(sensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			registered = true;
		}
		if (started) {
			startUpdateTimer();
		}
	}
    /**
     * Always reports the event as consumed, even while input is inactive; actions other than down,
     * move and up are ignored.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	if(inputActive)
    	//hold the lock so input does not change the lists while onDraw uses them
    	synchronized (lock) { 
    		int action = event.getAction();
    		switch(action) {
    			case MotionEvent.ACTION_DOWN: pressed(event); break;
    			case MotionEvent.ACTION_MOVE: dragged(event); break;
    			case MotionEvent.ACTION_UP: released(event); break;
    		}
    	}
    	
    	return true;
    }
	    	
    @Override
    protected void onDraw(Canvas c) {
    	// Scaling first lets every drawing call below use 800x480 coordinates.
    	c.scale(scaleX, scaleY);
    	synchronized (lock) {
    		c.drawBitmap(empty, 0, 0, null);
    		if(initScr){
    			c.drawText("Yuzbir Online", 320, 100, pw);		
    			c.drawText("Kredi: "+gm.credit, 333, 200, pw);		
    			c.drawText("Puan: "+gm.points, 333, 250, pw);		
    			c.drawText("Online: "+gm.online, 333, 300, pw);		
    		}
    		else{
	    		if(gm.tableId == 0)
	    			drawRoom(c);
	    		else{
	    			if(gm.started){
	    				c.drawBitmap(arka, 0, 0,  null);
		    			c.drawBitmap(bubble, 80, 70,  null);
		    			// Seats are numbered 1 to 4, so a result of 0 from the modulo stands for
		    			// seat 4; for example, with me at 3, (3+1)%4 is 0, which becomes 4.
		    			int silind = (gm.me+1)%4;
		    			if(silind == 0)silind = 4;
		    			
		    			c.drawBitmap(silList[gm.silenceList[silind]], 761, 50,  null);    				
		    			silind = (gm.me+2)%4;
		    			if(silind == 0)silind = 4;
		    			
		    			c.drawBitmap(silList[gm.silenceList[silind]], 3, 50,  null); 
		    			
		    			silind = (gm.me+3)%4;
		    			if(silind == 0)silind = 4;
		    			
		    			c.drawBitmap(silList[gm.silenceList[silind]], 3, 220,  null);
			    		Integer k;
			    		Checker checker;
			    		// Hand slot k sits in column k%15 and row k/15, since cw*k%(cw*15) equals
			    		// cw*(k%15); slot 17 is column 2 of the second row. The held tile is
			    		// skipped because it is drawn under the finger.
			    		for (Iterator<Integer> iterator = gm.hand.keySet().iterator(); iterator.hasNext();) {
			    			k = iterator.next();
			    			checker = gm.hand.get(k);
			    			if(checker == selected || checker == null)
			    				continue;
			    			drawChecker(	margin + cw*k%(cw*15),
			    							heg - ch*2 + ch*(cw*k/(cw*15)), 
			    							checker, c, false	);
			    		}
			    		
		    			// Turn position relative to this player: 0 is own (bottom right), 1 top
		    			// right, 2 top left, 3 bottom left.
		    			int index = (gm.turn - gm.me + 4)%4;
		    			if(index == 0){
		    				c.drawBitmap(turn, 719,  176,  null);
		    			}else if(index == 1){
		    				c.drawBitmap(turn, 719,  9,  null);
		    			}else if(index == 2){
		    				c.drawBitmap(turn, 2,  9,  null);
		    			}else if(index == 3){
		    				c.drawBitmap(turn, 2, 176,  null);
		    			}
		    			// Seconds left before the next ping, clamped at 0: with a waitingTime of
		    			// 31000 and 10.5 s since pingTime, 30 - 10 = 20 is shown.
		    			int secs = (int)((gm.waitingTime-1000)/1000);
		    			int rem = secs - (int)(System.currentTimeMillis() - gm.pingTime )/1000;
		    			if(rem<0)rem = 0;
		    			c.drawText(""+rem,100, 35, pw);		    		
		    			// scores is 0-based while seats are 1-based, so seat me uses index me-1
		    			// and the next seat uses me%4; with me at 4 the indices are 3, 0, 1, 2.
		    			c.drawText(""+gm.scores[gm.me-1],715, 241, pscr);		    		
		    			c.drawText(""+gm.scores[(gm.me+0)%4],717, 75, pscr);		    		
		    			c.drawText(""+gm.scores[(gm.me+1)%4], 41, 75, pscr);		    		
		    			c.drawText(""+gm.scores[(gm.me+2)%4], 41, 243, pscr);
		    			c.drawText(gm.round+"/"+gm.totalRound,95, 65, pw);		    		
		    			c.drawText(gm.total+"",765 , 237, pt);		    		
		    			c.drawText(gm.names[gm.me]+"",725, 196, pt);		    		
		    			// names is indexed by seat number 1 to 4, so a seat past 4 wraps; with me
		    			// at 4, me+1 becomes 5%4 = 1.
		    			c.drawText(gm.names[gm.me+1>4?(gm.me+1)%4:gm.me+1]+"",725, 29, pt);		    		
		    			c.drawText(gm.names[gm.me+2>4?(gm.me+2)%4:gm.me+2]+"",9, 29, pt);		    		
		    			c.drawText(gm.names[gm.me+3>4?(gm.me+3)%4:gm.me+3]+"",9, 196, pt);	    			
		    			// The default Checker drawn here is the face-down pile, with the count of
		    			// tiles left shown over it.
		    			drawChecker(250, 65, emptyCh, c, false);		    				
		    			c.drawText(""+gm.checkersOnTable, 263, 107, pb);		    				

		    			ArrayList<Checker> throwns = gm.throwns.get(0);
		    			int size = throwns.size();
		    			if(size > 0)
		    				drawChecker(733, 261, throwns.get( 0 ), c, false);	
		    			throwns = gm.throwns.get(1);
		    			if(throwns.size() > 0)
		    				drawChecker(733, 95, throwns.get( 0 ), c, false);	
		    			throwns = gm.throwns.get(2);
		    			if(throwns.size() > 0)
		    				drawChecker(17, 95, throwns.get( 0 ), c, false);	
		    			
		    			throwns = gm.throwns.get(3);
		    			size = throwns.size();
		    			// For the left discard pile the second tile is drawn first and the top
		    			// tile over it, so while the top tile is being dragged the one below shows
		    			// through.
		    			if(size > 1){
		    				drawChecker(17, 261, throwns.get( 1 ), c, false);	
		    				if(state != LEFT_SELECTED){
		    					drawChecker(17, 261, throwns.get( 0 ), c, false);	
		    				}
		    			}else if(size == 1){
		    				if(state != LEFT_SELECTED){
		    					drawChecker(17, 261, throwns.get( 0 ), c, false);	
		    				}
		    			}
		    			// Board groups are laid out in one run of slots, 19 per row, with one
		    			// empty slot after each group; slot 20 lands at (110, 175). findPlace uses
		    			// the same numbering for drops, plus 100.
		    			int place = 0;
			    		for (Checker[] per : gm.board) {
			    			for (Checker checker2 : per) {
			    				if(checker2 == null)
			    					continue;
			    				drawChecker(	80+bcw*place%(bcw*19),
			    								135+bch*(bcw*place/(bcw*19)),
		    									checker2, c, true	);
			    				place++;
							}
			    			place++;
						}
			    		// The first 8 twin-board groups pack without gaps into a two-column strip
			    		// at x 653, which findPlace maps to 200 plus the slot. Later groups
			    		// continue the main board's slot count after gm.board.
			    		int place2 = 0;
			    		int tlen = gm.twinBoard.size();
			    		for(int i=0;i<tlen;i++){
			    			Checker[] per = gm.twinBoard.get(i);
			    			if(i<8 ){
			    				for (Checker checker2 : per) {
			    					if(checker2 == null)
			    						continue;
			    					drawChecker(	653+bcw*place2%(bcw*2),
			    									17+bch*(bcw*place2/(bcw*2)),
			    									checker2, c, true	);
									place2++;
			    				}
			    			}else{
					    		for (Checker checker2 : per) {
					    			if(checker2 == null)
					    				continue;
					    			drawChecker(	80+bcw*place%(bcw*19),
					    							135+bch*(bcw*place/(bcw*19)),
					    							checker2, c, true	);
					    			place++;
								}
					    		place++;
			    			}
			    		}
			    		if(GameManager.indicator!=null)
			    			drawChecker(315, 65, GameManager.indicator, c, false);
			    		// The held tile is drawn above and centered on the finger; released looks
			    		// up the drop target half a cell up to match.
			    		if(selected!=null)
			    			drawChecker(	sx-cw/2,
											sy-ch, 
											selected, c, false	);
			    		else if(gm.active != -1)
			    			c.drawRect(	margin + gm.active*cw%(cw*15), 
		    							heg - ch*2 + gm.active*cw/(cw*15)*ch, 
		    							margin + gm.active*cw%(cw*15)+cw, 
		    							heg - ch*2 + gm.active*cw/(cw*15)*ch+ch, 
		    							pr																);
			    		if(gm.chatOn){
			    			c.drawRect(0, 80, 800, 400, alpaint);
			    		}
			    		if(gm.handFinished){
			    			c.drawBitmap(skortap, 195, 80, null);
			    			// The round counter has already moved on, so the finished round is
			    			// round-1, and 0 stands for the last round.
			    			int r = gm.round -1;
			    			if(r==0)
			    				r = gm.totalRound;
			    			c.drawText("Oyun: "+r+"/"+gm.totalRound, 270, 115, pb);
			    			c.drawText(gm.names[1]+": "+gm.handScores[0], 230, 150, pb);
			    			c.drawText(gm.names[2]+": "+gm.handScores[1], 230, 200, pb);
			    			c.drawText(gm.names[3]+": "+gm.handScores[2], 230, 250, pb);
			    			c.drawText(gm.names[4]+": "+gm.handScores[3], 230, 300, pb);
			    		}else if(gm.gameFinished){
			    			c.drawBitmap(skortap, 195, 80, null);
			    			c.drawText("Sonuçlar", 270, 115, pb);
			    			c.drawText(gm.names[1]+": "+gm.prevScores[0], 230, 150, pb);
			    			c.drawText(gm.names[2]+": "+gm.prevScores[1], 230, 200, pb);
			    			c.drawText(gm.names[3]+": "+gm.prevScores[2], 230, 250, pb);
			    			c.drawText(gm.names[4]+": "+gm.prevScores[3], 230, 300, pb);
			    			c.drawText("\u00ddsteyenler \u00e7\u00fdkabilir.", 230, 340, pb);
			    		}
	    			}else
	    				c.drawText(gm.waiting()+". bekleniyor...", gamewid/2-margin*12, heg/2+margin, pscr);
	    		}
    		}
    	}
		
    	
    }
    /**
     * What the current gesture picked up: nothing, an own hand tile, the table pile or the left
     * discard pile.
     */
    int state;
    final static int NO_SELECTED = 0;
    final static int OWN_SELECTED = 1;
    final static int TABLE_SELECTED = 2;
    final static int LEFT_SELECTED = 3;
    /**
     * Y position of the lobby scroll thumb in logical coordinates, set by touching the strip at
     * the right edge.
     */
    float cursor;
    int cursorWid;
    int btheg, btwid, margin, oyunlarwid, oyunlarheg;
    /**
     * Buttons go two per row: index ctr is in column ctr%2 and row ctr/2, where 0 is play, 1 is
     * refresh and players start at 2. translate is the part of the content below the screen,
     * scaled by how far the thumb has moved.
     */
    void drawRoom(Canvas c){
    	if(playersData != null){
	    	// With 20 players this gives 20*50 - 480 + 75 + 50 = 645; a thumb at adHeg gives 0,
	    	// and one 330 pixels lower gives the full 645.
	    	translate = (((playersData.size()+21)/2)*btheg) - heg + adHeg + btheg;
	    	if(translate < 0)
	    		translate = 0;
	    	translate = ( (cursor-adHeg)/ (heg-btheg*3) )*translate;
	    	
	    	if(selectedIndex==0)//oyna butonu
	    		c.drawBitmap(oyna2, 0, adHeg-(int)translate, null);
	    	else
	    		c.drawBitmap(oyna1, 0, adHeg-(int)translate, null);
	    	if(selectedIndex==1)//yenile butonu
	    		c.drawBitmap(yenile2, btwid, adHeg-(int)translate, null);
	    	else
	    		c.drawBitmap(yenile1, btwid, adHeg-(int)translate, null);
	    	
	    	int ctr = 2;
	    	Player p; 
	    	Bitmap btn;
	    	if(nameList != null){
		    	for (String name : nameList) {
		    		p = playersData.get(name);
		    		// Players with status 1 get a sit button, highlighted while under the finger;
		    		// all others get the third image.
		    		if(p.status == 1) 
		    			if(selectedIndex==ctr)//üstüne gelince
		    				btn = otur2;
		    			else//üstünde deðilse
		    				btn = otur1;
		    		else        			
		    			btn = otur3; //oyunda
	    			c.drawBitmap(btn, (ctr%2)*btwid, adHeg+(ctr/2)*btheg-(int)translate, null);
		    		c.drawText(p.viewStr, (ctr%2)*btwid+margin/2+5, (int)(adHeg+(ctr/2)*btheg+margin*2.3f-translate)+11, pbl);
		    		ctr++;
		    	}
		    	c.drawBitmap(scroll, gamewid-cursorWid, (int)cursor-margin*2, null);
	    	}
    	}
    }
    float translate;
	/**
	 * Inverse of the drawRoom layout: adds the scroll offset, then row*2 + column. With no scroll,
	 * (400, 130) gives row 1, column 1, so index 3. Returns -1 above the content or on the scroll
	 * strip.
	 */
	int findNameIndex(float x, float y){
		y += (translate - adHeg);
		if ( (y < 0) || (x > gamewid-cursorWid)) {
			return -1;
		}
		else{
			return (int)(y / btheg)*2 + (int)(x/btwid);
		}
	}
	/**
	 * Touches are scaled back to logical coordinates. The table pile and the left pile can be
	 * picked only on the player's own turn before a tile is taken; the button codes run their
	 * actions straight away, and selection is reset to the picked tile or to null.
	 */
	protected void pressed(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		x /= scaleX;
		y /= scaleY;
		if(gm.tableId == 0){
			if(x > gamewid-cursorWid){
				cursor = y;
			}else{
				selectedIndex = findNameIndex(x, y);			
			}
		}else{
			int key = findPlace((int) x, (int) y);
			if(key >= 0){
				// This local ch shadows the cell height field for the rest of the branch.
				Checker ch = null;
				if(key < 30){
					ch = gm.hand.get(key);
					// An empty hand slot leaves the current selection and state untouched.
					if(ch == null)
						return;
					state = OWN_SELECTED;
				}else if(key == 30){
					if(!gm.checkerTaken && gm.turn == gm.me){
						ch = emptyCh;
						state = TABLE_SELECTED;
						System.out.println("table selected");
					}else if(gm.checkerTaken)
						gm.showMessage(checker_taken);
					else if(gm.turn != gm.me){
						System.out.println(gm.turn);
						gm.showMessage(not_your_turn);
					}
				}else if(key == 34){
					if(gm.throwns.get(3).size() > 0){
						if(!gm.checkerTaken && gm.turn == gm.me){
							ch = gm.throwns.get(3).get(0);
							state = LEFT_SELECTED;
							System.out.println("left selected");
						}else if(gm.checkerTaken)
							gm.showMessage(checker_taken);
						else if(gm.turn != gm.me)
							gm.showMessage(not_your_turn);
					}
				}else if(key == 35 || key == 36 || key == 37){
					// Keys 35 to 37 give seat offsets 1 to 3, matching the mute icons drawn in
					// onDraw; 0 after the modulo stands for seat 4.
					int i = key - 34;
					int silenced = (gm.me + i)%4;
					if(silenced==0)
						silenced = 4;
					gm.silence(silenced);
					System.out.println("silence");					
				}else if (key == 39){
					gm.openHand();
				}else if (key == 40){
					gm.addChecker();
				}				
				else if (key == 41){
					gm.talk();
				}
				else if (key == 42){
					gm.toggleChat();
					vibrator.vibrate(15);
				}
				sx = x;
				sy = y;
				selected = ch;
			}
		}
	}
	
	/**
	 * In the lobby a button acts only if the press started on it and dragging did not clear it. At
	 * the table the drop code and the gesture state choose the GameManager call. The selection is
	 * always cleared, and the hand total recomputed afterwards.
	 */
	protected void released(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		x /= scaleX;
		y /= scaleY;
		if(gm.tableId == 0){
			if(selectedIndex != -1){ 
				if(selectedIndex==0){
					gm.sit();
					selectedIndex = -1;
				}else if(selectedIndex==1){
					setPlayersData(new Hashtable<String, Player>(gm.playersData));
					selectedIndex = -1;
				}else{
					int ctr = 2;
			    	if(nameList != null)
			    	for (String name : nameList) {
			    		if( selectedIndex == ctr ){
			    			if( playersData.get(name).status == 1){
			    				gm.sitNextTo(name);
					    		selectedIndex = -1;
			    			}
			    			// Stops at the matching player; if that player's status is not 1,
			    			// selectedIndex stays set.
			    			return;
			    		}
			    		ctr++;
			    	}
				}
			}
		}else{
			// The lookup is half a cell higher, at the center of the tile drawn above the finger.
			int place = findPlace( (int) x, (int) y - ch/2);
			if(place == 30 && state==OWN_SELECTED){
				gm.finishHand();
			}
			else if(place == 31 && state==OWN_SELECTED)
				gm.throwChecker(selected);
			else if(state==OWN_SELECTED && isbtw(place, 0, 29) && selected != null){
				gm.moveChecker(selected, place, side);
			}else if(state==TABLE_SELECTED && isbtw(place, 0, 29)){
				gm.takeFromTable(place);
			}else if(state==LEFT_SELECTED && isbtw(place, 0, 29)){
				gm.takeFromLeft( place);
			}else if(state==OWN_SELECTED && place == 34){
				gm.putBackChecker();
			}
			else if(state==OWN_SELECTED && place == 38){//ekstra btn
				gm.finishHand();
			}
			else if(state==OWN_SELECTED && place >= 100 && place < 200){
				// Codes from 100 are main-board slots and codes from 200 twin-board slots; the
				// offset is removed before passing the slot index.
				gm.addChecker(selected, place - 100, false);
			}
			else if(state==OWN_SELECTED && place >= 200){
				gm.addChecker(selected, place - 200, true);
			}
			unselect();
				gm.total = gm.calcHand();
		}
		
	}
	/**
	 * Remembers the hand slot of the dropped tile in gm.active so that onDraw can outline it, or
	 * -1 when nothing was held.
	 */
	public void unselect(){
		if(selected == null)
    		gm.active = -1;
    	else
    		gm.active = gm.findKey(selected);
    	selected = null;
		state = NO_SELECTED;
	}
	/**
	 * In the lobby, dragging on the strip scrolls, and moving off the pressed button cancels it,
	 * so releasing does nothing. At the table only a held tile follows the finger.
	 */
	protected void dragged(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		x /= scaleX;
		y /= scaleY;
		if(gm.tableId == 0){
			if(x > gamewid-cursorWid){
				cursor = y;
			}
			int index = findNameIndex(x, y);	
			if( index != selectedIndex)
				selectedIndex = -1;
		}else{
			if(selected != null){
				sx = x;
				sy = y;
			}	    	
		}
	}
    boolean registered;
	
	/**
	 * Sensor events only set unlocked; accuracy changes are ignored.
	 */
	final SensorEventListener sensorListener  = new SensorEventListener() {
		
		
		public void onSensorChanged(SensorEvent event) {
			unlocked = true;
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	SensorManager sm;
	
	/**
	 * Tile no 1 to 13 picks the column no-1 and color picks the row color-1, so no 7 with color 2
	 * reads the cell from (6cw, ch) to (7cw, 2ch). no 0 uses the fifth row, column 1 when index is
	 * 0 and column 0 otherwise. Board tiles are stretched to bcw by bch, while all others keep the
	 * cell size.
	 */
	void drawChecker(float x, float y, Checker checker, Canvas c, boolean onBoard){
		int sx1, sy1, sx2, sy2;
		if(checker.no == 0){
			if(checker.index == 0){
				sx1 = cw;
				sy1 = ch*4;
				sx2 = cw*2;
				sy2 = ch*5;
			}else{
				sx1 = 0;
				sy1 = ch*4;
				sx2 = cw;
				sy2 = ch*5;
			}
		}else{
			sx1 = cw*checker.no - cw;
			sy1 = ch*checker.color - ch;
			sx2 = cw*checker.no;
			sy2 = ch*checker.color;
		}
		if(onBoard){
			Rect src = new Rect(sx1, sy1, sx2, sy2);
			Rect dst = new Rect((int)x, (int)y, (int)x+bcw, (int)y+bch);
			c.drawBitmap(stones, src, dst, pt);
		}else{
			Rect src = new Rect(sx1, sy1, sx2, sy2);
			Rect dst = new Rect((int)x, (int)y, (int)x+cw, (int)y+ch);
			c.drawBitmap(stones, src, dst, pt);
		}
	}
	// maps a touch point to a code: 0-29 hand slots, 30-42 table areas and buttons,
	// 100+ the main board, 200+ the side board, -1 nothing
	public int findPlace(int x, int y){
		int place = -1;
		 //el sonuna gelince
		 if(y > 340 && isbtw(x, margin, gamewid-margin)){
			 x = x - margin;
			 place = (y - 340)/ch*15 + x / cw;
			 side = ( x%cw > cw/2 ? 1 : 0 );
		 }else if(isin(x, y, 250, 69))//table
			 place = 30;
		 else if(isin(x, y, 732, 261))//fırlat
			 place = 31;
		 else if(isin(x, y, 732, 293))//indicator
			 place = 32;
		 else if(isin(x, y, 16, 94))//kapat
			 place = 33;
		 else if(isin(x, y, 16, 262))//Al
			 place = 34;
		 else if(isin(x, y, 750, 40, 45, 45))
			 place = 35;
		 else if(isin(x, y, 0, 40, 45, 45))
			 place = 36;
		 else if(isin(x, y, 0, 210, 45, 45))
			 place = 37;
		 else if(isin(x, y, 69, 311))
			 place = 38;
		 else if(isin(x, y, 413, 75, 83, 60))
			 place = 39;
		 else if(isin(x, y, 520, 75, 100, 60))
			 place = 40;
		 else if(isin(x, y, 80, 135, 570, 200)){//üst keçeli yığın
			 x = x - 80;
			 y = y - 135;
			 // Same 19-per-row numbering that onDraw uses for the main board.
			 int index = x/bcw + 19*(y/bch);
			 place = 100 + index;
		 }else if(isin(x, y, 653, 17, 60, 320)){//sağ keçeli yığın
			 x = x - 653;
			 y = y - 17;
			 int index = x/bcw + 2*(y/bch);
			 place = 200 + index;
		 }else if(isin(x, y, 163, 75, 90, 60)){
			 place = 41;
		 }else if(isin(x, y, 80, 70, 70, 70)){
			 place = 42;
		 }else{
			 place = -1;
		 }
		return place;
			
	}
	int side;
	/**
	 * Hit box the size of one tile cell, with its top-left corner at (px, py).
	 */
	public boolean isin(int x, int y, int px, int py){
		return (isbtw( x, px, px+cw) && isbtw( y, py, py+ch) );
	}
	public boolean isin(int x, int y, int px, int py, int wid, int heg){
		return ( isbtw( x, px, px+wid ) && isbtw( y, py, py+heg ) );
	}
	/**
	 * Inclusive at both ends, and the bounds may come in either order, so isbtw(5, 10, 0) is true.
	 */
	public static boolean isbtw(int num, int n1, int n2){
		return ( (num >= n1 && num <= n2) || (num <= n1 && num >= n2) );
	}
	Bitmap stones;
	Bitmap empty;
	Bitmap otur1;
	Bitmap otur2;
	Bitmap otur3;
	Bitmap oyna1;
	Bitmap oyna2;
	Bitmap yenile1;
	Bitmap yenile2;
	Bitmap scroll;
	Bitmap arka;
	Bitmap skortap;
	Bitmap mute;
	Bitmap muted;
	Bitmap turn;
	Bitmap bubble;
	Bitmap oyunlar;
	Bitmap kredial;
	/**
	 * Default tile that stands for the face-down pile, both when drawn and when it is picked up
	 * from the table.
	 */
	Checker emptyCh = new Checker();
	GameManager gm;
	YuzbironlineActivity ctx;
	int adHeg, texHeg;
	Vibrator vibrator;
	int kredialheg = 60, kredialwid = 180;
	int IMAGE_MAX_SIZE = 2000;
	/**
	 * Runs on the timer thread, so it requests redraws with postInvalidate instead of calling
	 * invalidate.
	 */
	private class UpdateTask extends TimerTask {

		public UpdateTask() {
			super();
		}

		@Override
		public void run() {
			GameView.this.postInvalidate();
			if(gm.started)
			if(System.currentTimeMillis() > gm.pingTime + gm.waitingTime){
				gm.ping();
			}
			// Ends the intro screen and enables touches 3 seconds after the view was created.
			if(initScr)
				if(System.currentTimeMillis() > initTime + 3000){
					inputActive = true;
					initScr = false;
				}
			// A finished hand blocks input for 7 seconds after handFinishTime; return skips the
			// game-over check for that tick.
			if(gm.handFinished){
				inputActive = false;
				if(System.currentTimeMillis() > gm.handFinishTime + 7000){
					gm.handFinished = false;
					inputActive = true;
					return;
				}
			}
			// The final results overlay blocks input for 13 seconds after gameFinishTime.
			if(gm.gameFinished){
				inputActive = false;
				if(System.currentTimeMillis() > gm.gameFinishTime + 13000){
					gm.gameFinished = false;
					inputActive = true;
				}
			}
		}
	}
}
