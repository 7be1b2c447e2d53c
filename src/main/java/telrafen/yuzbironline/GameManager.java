/*
 * Keeps the client-side state of a four-seat tile game and relays it to and from a game server.
 * Callbacks that take a ConnectionBase apply server events to the hand, the four discard piles,
 * the two boards and the scores, mostly under the shared lock. UI-side methods check the turn and
 * local rules first, then send a request through gameMethod or invokeMethod; the server's reply
 * arrives as one of those callbacks. Pers are checked by isPer, isSeries and isColored against the
 * static okey, so gameStarted or setGameData must set okey before any per is tested. UI changes
 * are posted to the handler as numbered messages.
 */
package telrafen.yuzbironline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import telrafen.yuzbironline.util.Inventory;
import telrafen.yuzbironline.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import ralreren.ConnectionBase;
import ralreren.Module;

public class GameManager extends Module{
	
	
	/**
	 * The same monitor as GameView.lock; the methods here that change the hand, piles or boards
	 * mostly synchronize on it.
	 */
	public final static Object lock=GameView.lock;
	YuzbironlineActivity ctx;
	/**
	 * me is this client's seat and turn is the seat to move; seats run 1..4, since checkerThrown
	 * wraps turn 5 back to 1. takenPlace is the hand slot reserved for a checker being drawn, -1
	 * when none. checkersOnTable restarts at 21 in gameStarted, and yuzbir is the threshold
	 * openHand and getPers compare with total.
	 */
	int me,turn,points,round,active,total=0,checkersOnTable=21,loginTime=0,takenPlace=-1,chat,sound,roomCtr=0,yuzbir=101,totalRound=7;
	String username="";
	String names[],devices[];
	/**
	 * players and silenceList have five entries indexed by seat 1..4 (waiting sums players[1..4]);
	 * the score arrays have four, indexed 0..3 by the loop in handFinished.
	 */
	int[] players=new int[5],scores=new int[4],handScores=new int[4],prevScores=new int[4],silenceList=new int[5];
	/**
	 * Maps hand slots 0..29 (see inBoard) to checkers; an empty slot has no key, and getPers
	 * treats such gaps as separators between pers.
	 */
	HashMap<Integer,Checker> hand=new HashMap<Integer, Checker>();
	ArrayList<Checker> left=new ArrayList<Checker>(),right=new ArrayList<Checker>();
	Checker[] finishedCheckers;
	/**
	 * Static, so the static per checks below all read the okey set by the last gameStarted or
	 * setGameData.
	 */
	static Checker indicator,okey;
	/**
	 * Four discard piles indexed relative to this seat as (playerNo-me+4)%4, so index 0 is this
	 * client's own pile; the newest checker sits at position 0.
	 */
	ArrayList<ArrayList<Checker>> throwns=new ArrayList<ArrayList<Checker>>();
	AudioClip turnSound;
	/**
	 * opened means this client has laid down pers; goingTwin records that it opened with pairs,
	 * which binds later openings to the same kind.
	 */
	boolean opened,goingTwin,checkerTaken,sent,takenFromLeft,gameFinished,handFinished,playerCreated,showNewCredits,closeRequested;
	boolean oldVersion=false;
	/**
	 * board holds series and colour groups opened by any player, twinBoard holds pairs, and
	 * calculatedPers keeps the pers found by the last getPers(boolean) call for calcHand.
	 */
	ArrayList<Checker[]> board=new ArrayList<Checker[]>(),twinBoard=new ArrayList<Checker[]>(),calculatedPers=new ArrayList<Checker[]> ();
	long pingTime,transferTimer,handFinishTime,gameFinishTime;
	/**
	 * Set back to 46000 after every throw in checkerThrown and to 71000 when a hand is dealt.
	 */
	long waitingTime=46000L;
	boolean adRemoved,chatOn,started,windowActive=true;
	Hashtable<String ,Player> playersData=new Hashtable<String, Player>();
	Handler handler;
	Inventory waitingInventory;
	Purchase waitingPurchase;
	String waitingSku,deviceId="";

	int lastTableNo,online=-1,credit=-1,tableId;
	
	String app_name="Androkey",player_won_hand=" eli kazandý",tap_screen="Ekrana dokunun",exit="Çýkýþ",change_name="Ad deðiþtir",
			player_left="oyundan ayrýldý",player_entered="oyuna girdi",transfering_table="Tüm oyuncular ayrýldý. Yeni oyuna yönlendiriliyorsunuz.",
			connection_lost="Ýnternet baðlantýsý koptu",not_connected="Sunucuyla baðlantý kurulamadý.",indicator_shown="gösterge gösterdi.",
			new_game="Yeni Oyun",checkers_run_out="Taþlar bitti. Yeni el baþlýyor.",new_version="versiyonu yayýnlandý. Lütfen uygulamayý güncelleyin.",
			take_checker="Önce taþ çekin.",desc_1="",silence="oyuncusu ile diyaloðu kesti.";
	int lastThrownId;
	
	/**
	 * Creates the four empty discard piles up front so throwns.get(0..3) is valid before any
	 * throw; c must be a YuzbironlineActivity or the cast throws ClassCastException.
	 */
	public GameManager(Context c,Handler handler) {
		throwns.add(new ArrayList<Checker>());
		throwns.add(new ArrayList<Checker>());
		throwns.add(new ArrayList<Checker>());
		throwns.add(new ArrayList<Checker>());
		ctx=(YuzbironlineActivity) c;
		turnSound=getAudioClip(R.raw.turn);
		this.handler=handler;
	}
	
	void toggleChat() {
		chatOn=!chatOn;
		if(chatOn){
			ctx.history.setVisibility(View.VISIBLE);
		}
		else{
			ctx.history.setVisibility(View.GONE);
		}
	}
	/**
	 * Hides the chat history, clears its text and marks chat as closed, which makes tableChat show
	 * incoming lines as long messages again.
	 */
	void closeChatBubble() {
		 chatOn=false;
			ctx.history.setVisibility(View.GONE);
			ctx.history.setText("");
			System.out.println("-------------------------cikis basildi");
	}


	/**
	 * Both versions are parsed as doubles, so "1.10" becomes 1.1 and ranks below "1.9"; the update
	 * notice is shown only when the server's number is strictly larger.
	 */
	public void  checkVersion(String version,ConnectionBase cb)
	{
		double myVersion=Double.parseDouble(getVersionName(ctx));
		double serverVersion=Double.parseDouble(version);
		System.out.println(myVersion+" "+serverVersion);
		if(serverVersion>myVersion){
			showLongMessage(version+" "+getString(R.string.new_version));
		}
	}

	/**
	 * Reads versionName of the package that contains YuzbironlineActivity; returns null when the
	 * package manager reports the package as not found.
	 */
	public static String getVersionName(Context context){
		String s=null;
	    try {
	        ComponentName comp = new ComponentName(context, YuzbironlineActivity.class);
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        s= pinfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		return s;
	}

	
	
	/**
	 * data is a percentage: with data 25 the ratio is 0.25, so message 12 is posted on roughly one
	 * call in four.
	 */
	public void  responseData(int data,ConnectionBase cb)
	{
	
		float ratio=data/100f;
		System.out.println(ratio);
		
		if(Math.random()<ratio){
			ctx.handler.obtainMessage(12,"").sendToTarget();
		}
	}
	public void  askReference(ConnectionBase cb)
	{
		System.out.println("gm askreference deprecated");
	}
	
	
	public void  sendReference(String ref)
	{
	
		
	}

	/**
	 * Asks for credits and ad status first; their replies come back through setCredits and
	 * removeAd(cb). Players are keyed by name, so a repeated name replaces the earlier entry. gv
	 * gets a new Hashtable, so later puts and removes here do not reach it, but the Player objects
	 * are shared, so playerStatusChanged edits are seen by both.
	 */
	public void  setPlayersData(String myname,int myPoints,String[] names,int[] statuses,int[] points,String[] devices,int online,ConnectionBase cb)
	{
			getServerConnection().invokeMethod("YuzbirManager_getCredits",new Object[0]);
			getServerConnection().invokeMethod("YuzbirManager_adRemoved",new Object[0]);


		username=myname;
		this.online=online;
		this.points=myPoints;
		synchronized (lock) {
			for(int i=0;i<statuses.length;i++){
				playersData.put(names[i], new Player( names[i], statuses[i], points[i],devices[i]));
			}
			if(ctx.gv!=null) {
				ctx.gv.setPlayersData(new Hashtable<String, Player>(playersData));
			}
			
		}

		playerCreated=true;
	}
	/**
	 * The name is lowercased before it is sent.
	 */
	public void changeName(String newName){
		getServerConnection().invokeMethod("YuzbirManager_changeName", new Object[] {newName.toLowerCase()});
	}

	public void removeAd(){

		getServerConnection().invokeMethod("YuzbirManager_removeAd",new Object[0]);
	}
	public void removeAd(ConnectionBase cb)
	{
		adRemoved=true;
		ctx.handler.obtainMessage(9,"").sendToTarget();
	}
	/**
	 * Credits are always stored, but the congratulation is posted only after purchaseCompleted has
	 * set showNewCredits, so the request made in setPlayersData stays silent.
	 */
	public void setCredits(int cr,ConnectionBase cb)
	{
		credit=cr;

		if(showNewCredits) {
			handler.obtainMessage(18, "Tebrikler, yeni kredi miktarınız "+cr).sendToTarget();

		}
	}


	public void  purchaseCompleted(ConnectionBase cb)
	{
		handler.obtainMessage(17,"").sendToTarget();
		getServerConnection().invokeMethod("YuzbirManager_getCredits",new Object[0]);
		showNewCredits=true;
	}

	/**
	 * This client's own login is not added to playersData, yet it still raises the online count.
	 */
	public void  playerLoggedIn(String username,int status,int points,String device,ConnectionBase cb)
	{
		if(!username.equals(this.username))
		  playersData.put(username, new Player( username, status, points,device));
		online++;
	}
	public void  playerLoggedOut(String username,ConnectionBase cb)
	{
		
			playersData.remove(username);
			online--;
		
	}

	/**
	 * Only players already known are updated; an unknown name or this client's own name is
	 * ignored.
	 */
	public void  playerStatusChanged(String username,int status,int points,ConnectionBase cb)
	{
	
		  if(!username.equals(this.username)){
			Player p=playersData.get(username);
			 if(p!=null){
			  p.status=status;
			  p.points=points;
			  p.updateViewStr();
			 }
		}
		
	}

	/**
	 * Linear search of the hand using Checker.equals; returns -1 when the checker is absent, which
	 * callers pass to inBoard or HashMap.remove.
	 */
	int findKey(Checker ch){
		for(int pl:hand.keySet()){
			if(hand.get(pl).equals(ch)) return pl;
		}
		return -1;
	}
	/**
	 * Acts only on this client's turn after a draw. With one checker left, the throw becomes a
	 * finish request. A checker drawn from the left pile before opening must be put back. A
	 * checker that could still be added to the board first triggers a penalty request.
	 * checkerTaken is cleared before the server confirms the throw.
	 */
	void throwChecker(Checker ch){
		synchronized (lock) {
			if(turn==me){
				
				if(checkerTaken)
				{
					if(hand.size()==1){

						gameMethod("finish", new Object[0]);
					}
					else if(!opened&&takenFromLeft){
						showMessage("Çektiðiniz taþý geri koyun.");
					}
					else{
						if (addable(ch)){
							gameMethod("penalty", new Object[0]);
						}
						checkerTaken=false;
						gameMethod("throwChecker", new Object[] {ch.id});
					}
				}else {
					showMessage(take_checker);
				}
			}
		}
	}
	/**
	 * True when ch could replace an okey on either board or extend any per on board; tryAdd is not
	 * tried against twinBoard pairs.
	 */
	boolean addable(Checker ch){

		if(replaceOkey(ch))
			return true;
		for(Checker[] per:board){
			if(tryAdd(per, ch)){ 
				System.out.println("");
				return true;
			}
		}
		return false;
	}
	/**
	 * A callback for any player's throw: updates the piles, passes the turn and, for this client,
	 * removes the checker from the hand.
	 */
	public void  checkerThrown(int chId,int playerNo,ConnectionBase cb)
	{
	
		synchronized (lock) {
			// the same throw may arrive twice; ignore the repeat
			if(!takenFromLeft&&lastThrownId==chId)
				return;
			else
				lastThrownId=chId;
		// Resets the turn wait to 46000 on every accepted throw.
		waitingTime=46000;
			// When the throw is this client's own, its draw state is cleared and no checker stays
			// marked active; if the window is not active, the game and the activity are finished.
			if(playerNo==me){
				if(hand.containsValue(new Checker(chId)))
				hand.remove(findKey(new Checker(chId)));
				else
					System.out.println("problem oldu: "+chId+" atýlmaya çalýþýldý");
				checkerTaken=false;
				if(!windowActive){
					ctx.finishGame();
					YuzbironlineActivity.act.finish();
				}
				takenFromLeft=false;
				active=-1;
			}
			// Relative pile index; for example me 2 and playerNo 4 give (4-2+4)%4 = 2, while this
			// client's own throw always lands in pile 0.
			int index=(playerNo-me+4)%4;
			throwns.get(index).add(0, new Checker(chId));
			// Seats advance 1→2→3→4→1, so after seat 4 throws, turn becomes 5 and is wrapped back
			// to 1.
			turn=playerNo+1;
			if(turn==5)
				turn=1;
			
			if(turn==me&&sound==1){
				turnSound.play();
			}
			
			if(turn==me){
				ctx.gv.vibrator.vibrate(15);
			}
			
			pingTime=System.currentTimeMillis();
		}
		
	}
	
	/**
	 * Only counts down the draw pile; the overload that also takes an int delivers the drawn
	 * checker to this client.
	 */
	public void takenFromTable(ConnectionBase cb)
	{
		checkersOnTable--;
	}
	
	/**
	 * take reserves a hand slot before the request is sent, and only when nothing has been drawn
	 * yet this turn.
	 */
	void takeFromTable(int place){
		synchronized (lock) {
			if(turn==me&&!checkerTaken&&take(place)){
				gameMethod("takeFromTable", new Object[0]);
			}
		}
		
	}
	
	/**
	 * Tries place, then place+1, then place-1, using the first slot that is both empty and within
	 * 0..29. For example, with place 29 occupied, slot 30 is off the board, so slot 28 is used if
	 * free. Sets checkerTaken before the server answers.
	 */
	boolean take(int place){
		if(hand.get(place)==null&&inBoard(place)){
			takenPlace=place;
			checkerTaken=true;
		}
		else if(hand.get(place+1)==null&&inBoard(place+1)){
			takenPlace=place+1;
			checkerTaken=true;
		}
		else if(hand.get(place-1)==null&&inBoard(place-1)){
			takenPlace=place-1;
			checkerTaken=true;
		}
		else{
			return false;
		}
		return true;
	}
	
	boolean inBoard(int i){
		return i>=0&&i<=29;
	}
	
	/**
	 * Same slot reservation as takeFromTable, but asks the server for the top of the left pile.
	 */
	void takeFromLeft(int place){
		synchronized (lock) {
			if(turn==me&&!checkerTaken){
				if(take(place)){
					gameMethod("takeFromLeft", new Object[0]);
				}
					
			}
		}
	}
	
	/**
	 * Places the drawn checker only if take reserved a slot; if that slot was filled in the
	 * meantime, findPlace picks another one. The new checker becomes active, which addChecker()
	 * uses.
	 */
	public void  takenFromTable(int ch,ConnectionBase cb)
	{
		
		synchronized (lock) {
			if(takenPlace!=-1){
				if(hand.get(takenPlace)!=null){
					findPlace();
				}
				hand.put(takenPlace, new Checker(ch));
				active=takenPlace;
				takenPlace=-1;
			}
		}
	}

	/**
	 * Picks the lowest empty slot among 0..27; if all of them are full, takenPlace keeps its old
	 * value.
	 */
	void findPlace(){
		for(int i=0;i<28;i++)
			if(hand.get(i)==null){
				takenPlace=i;
				break;
			}
	}
	/**
	 * Ignores a second delivery while takenFromLeft is set; the flag stays set until the checker
	 * is thrown or put back.
	 */
	public void  takenFromLeft(int ch,ConnectionBase cb)
	{

		synchronized (lock) {
			if(takenFromLeft){
				return;
			}
			takenFromLeft=true;
			if(hand.get(takenPlace)!=null){
				findPlace();
			}
			hand.put(takenPlace, new Checker(ch));
			active=takenPlace;
			takenPlace=-1;
		}
	}
	/**
	 * Pops the pile of the seat before the current turn: with turn 3 and me 1, (3-1-1+4)%4 = 1,
	 * the same pile where checkerThrown put seat 2's throw ((2-1+4)%4 = 1).
	 */
	public void  takenFromLeft(ConnectionBase cb)
	{
		synchronized (lock) {
			int index=(turn-me-1+4)%4;
			if(throwns.get(index).size()>0)
				throwns.get(index).remove(0);
		}
		
		
	}
	/**
	 * Empties the seat. If it is this client's own seat, the table state is reset instead of just
	 * the seat, and tableId is kept in lastTableNo before it is zeroed.
	 */
	public void playerLeft(int seatNo,ConnectionBase cb)
	{
		
		synchronized (lock) {
			if(seatNo!=me)
				showMessage(names[seatNo]+" "+player_left);
			players[seatNo]=0;
			names[seatNo]="";
			silenceList[seatNo]=0;
			if(seatNo==me){
				lastTableNo=tableId;
				ctx.handler.obtainMessage(14,"").sendToTarget();
				scores=new int[4];
				hand.clear();
				for(ArrayList<Checker> thrown:throwns){
					thrown.clear();
				}
				indicator=null;
				started=false;
				round=0;
				tableId=0;
				ctx.gv.setPlayersData(new Hashtable<String, Player>(playersData));
				silenceList=new int[5];
				handler.obtainMessage(3,"").sendToTarget();
			}
		
	}
	}
	
	/**
	 * Incoming lines are dropped when chat is off; otherwise they are always appended to the
	 * history through message 13, and also shown as a long message while the chat bubble is
	 * closed.
	 */
	public void  tableChat(int pn,String message,ConnectionBase cb)
	{
	
			if(chat==1){
				if(!chatOn)
				showLongMessage(names[pn]+": "+message);
				ctx.handler.obtainMessage(13,"\n "+names[pn]+": "+message).sendToTarget();
				
			}
	}
	
	
	/**
	 * Sends only when gv.unlocked is set; with chat turned off, a prompt to enable chat is shown
	 * instead.
	 */
	public void  sendTableChat(String message)
	{
		if(ctx.gv.unlocked){
			if(chat==1){
			getServerConnection().invokeMethod("YuzbirManager_tableChat", new Object[] {message});
			}
			else
				showLongMessage(getString(R.string.open_chat));
		}
	}
	
	/**
	 * Marks the silence both ways for this client, whether it silenced the other seat or was
	 * silenced by it; others' silences are only announced.
	 */
	public void  silence(int silencer,int silenced,ConnectionBase cb)
	{

			String s=names[silencer]+" oyuncusu "+names[silenced]+" "+silence;
			
			if(silencer==me)
				silenceList[silenced]=1;
			if(silenced==me)
				silenceList[silencer]=1;
			
			showLongMessage(s);
	
	}

	/**
	 * Skips seats already silenced and the seats named "Bilgisayar" or "Computer"; otherwise it
	 * tells the server and opens a complaint for that name.
	 */
	public void  silence(int silenced)
	{

		if(silenceList[silenced]!=1&&!names[silenced].equals("Bilgisayar")&&!names[silenced].equals("Computer")){
			getServerConnection().invokeMethod("YuzbirManager_silence", new Object[] {silenced});
			ctx.complaint(names[silenced]);
	}}

	public void  complaint(String name,String message)
	{

		getServerConnection().invokeMethod("YuzbirManager_complaint", new Object[] {name,message});
	}
	public void  nameChanged()
	{

		getServerConnection().invokeMethod("YuzbirManager_nameChanged", new Object[] {username});
	}
	public void  nameChanged(int pn,String newname,ConnectionBase cb)
	{

		names[pn]=newname;
	
	}
	
	/**
	 * Moves a hand checker to place. Its old slot is emptied first so the move may target it. If
	 * place is taken, the run starting at place+side is pushed right through slide and ch goes to
	 * place+side. Otherwise ch returns to its old slot. Example with side 0: slot 5 taken and slot
	 * 6 free, so the checker in 5 moves to 6 and ch takes 5.
	 */
	void moveChecker(Checker ch,int place,int side){
			int oldPlace=findKey(ch);
			if(inBoard(oldPlace)){
			hand.remove(oldPlace);
			if(tryMoveChecker(ch, place)){
				hand.put(place, ch);
				
			}
			else{
				if(slidable(place+side)){
					slide(hand.get(place+side));
					hand.put(place+side, ch);
				}else{
						hand.put(oldPlace, ch);
				}
			}
		}
	}
	
	/**
	 * Recursively shifts a contiguous run one slot right, moving the farthest checker first; it
	 * relies on slidable having returned true for the same start.
	 */
	void slide(Checker ch){
		int place=findKey(ch);
		if(!tryMoveChecker(ch, place+1)){
			slide(hand.get(place+1));
		}
		hand.remove(place);
		hand.put(place+1, ch);
	}

	/**
	 * Walks right through occupied slots until one can step into a free slot. It fails at an empty
	 * slot, at the reserved takenPlace or past slot 29, so a push never overwrites the slot
	 * reserved for a draw.
	 */
	boolean slidable(int place){
		Checker ch;
		if((ch=hand.get(place))==null) return false;
		if(tryMoveChecker(ch, place+1))  return true;
		return slidable(place+1);
	}

	/**
	 * Rejects the reserved draw slot so a drag cannot take the place the next drawn checker will
	 * fill.
	 */
	boolean tryMoveChecker(Checker ch, int place){
		return place!=takenPlace&&hand.get(place)==null&&ch!=null&&inBoard(place);
		
	}
	
	/**
	 * Only a checker drawn from the left pile can be returned; both flags are cleared before the
	 * server replies.
	 */
	void putBackChecker(){
		if(turn==me&&checkerTaken&&takenFromLeft){
			checkerTaken=false;
			takenFromLeft=false;
			gameMethod("putBackChecker", new Object[0]);
		}
	}
	
	/**
	 * Puts the checker back on the previous seat's pile, using the same index formula as
	 * takenFromLeft(cb); on this client's turn it also leaves the hand.
	 */
	public void  putBackChecker(int chId,ConnectionBase cb)
	{
	
		synchronized (lock) {
			int index=(turn-me-1+4)%4;
			Checker c=new Checker(chId);
			throwns.get(index).add(0, c);
			if(turn==me){
				if(hand.containsValue(c))
				hand.remove(findKey(c));
				else
					System.out.println("problem oldu: "+c+" atýlmaya çalýþýldý");
				active=-1;
			}
		}
		
	}
	
	/**
	 * Replaces the seat and name arrays as a whole, clears silences and records this client's
	 * seat.
	 */
	public void  setTableData(int tableId,int[] players,String[] names,int seatNo,ConnectionBase cb)
	{
		this.tableId=tableId;
		this.players=players;
		this.names=names;
		silenceList=new int[5];
		this.me=seatNo;
		handler.obtainMessage(2,"").sendToTarget();
		
	}
	
	/**
	 * Restores a game in progress. On this client's turn, checkerTaken is set as if it had already
	 * drawn. The okey is one above the indicator, with 13 wrapping to 1: an indicator with no 7
	 * and color 2 gives okey id 8*100+2*10+1 = 821. Hand checkers fill slots 0, 1, 2 and so on
	 * with no gaps.
	 */
	public void setGameData(int indicatorId,int turn,int checkersLeft,int seconds,int[] hand,int[] scs,int round,String boardPers,String twinBoardPers,int open,int twin,ConnectionBase cb)
	{
	
		started=true;
		this.turn=turn;
		checkerTaken=false;
		this.round=round;
		checkersOnTable=checkersLeft;
		// Restores a game in progress. seconds is stored as milliseconds in pingTime.
		this.pingTime=seconds*1000L;
		
		board=getPers(boardPers);
		twinBoard=getPers(twinBoardPers);
		opened=open==1;
		goingTwin=twin==1;
		if(this.turn==me) checkerTaken=true;
		indicator=new Checker(indicatorId);
		int i=indicator.no+1;
		if(i==14) i=1;
		okey=new Checker(i*100+indicator.color*10+1);
		if(turn==me&&sound==1){
			turnSound.play();
		}
		i=0;
		for(int ch:hand){
			this.hand.put(i++, new Checker(ch));
		}
		scores=scs;
	
	}
	/**
	 * Clears the hand, the piles and any reservation; scores, round and the boards are left
	 * unchanged.
	 */
	public void  checkersRunOut(ConnectionBase cb)
	{
	
		synchronized (lock) {
			showMessage(checkers_run_out);
			hand.clear();
			takenPlace=-1;
			for(ArrayList<Checker> thrownPlace:throwns)
				thrownPlace.clear();
		}
		
	}
	
	/**
	 * Arrivals are announced only for other seats and never for the names "Bilgisayar" or
	 * "Computer".
	 */
	public void  playerEntered(int seatNo,String username,ConnectionBase cb)
	{
		players[seatNo]=1;
		names[seatNo]=username;
		if(seatNo!=me&&!username.equals("Bilgisayar")&&!username.equals("Computer"))
			showMessage(username+" "+player_entered);
	}
	/**
	 * Guards against a repeated start: round 2 with serverRound 3 becomes 3 and resets the table,
	 * but a second call with 3 makes round 4, which differs, so it drops back to 3 and skips the
	 * reset. started and turn are still updated on that repeat. The starter counts as having
	 * drawn, so it can throw at once.
	 */
	public void  gameStarted(int serverRound,int indicatorId,int starter,ConnectionBase cb)
	{

		started=true;
		turn=starter;
		round++;
		if(serverRound!=round){
			System.out.println("Problem: 2 kere çaðrýldý");
			round--;
		} else{
		opened=false;
		goingTwin=false;

		board=getPers("");
		twinBoard=getPers("");
		checkerTaken=false;
		checkersOnTable=21;
		pingTime=System.currentTimeMillis();
		if(turn==me) checkerTaken=true;
		indicator=new Checker(indicatorId);
		int i=indicator.no+1;
		if(i==14) i=1;
		okey=new Checker(i*100+indicator.color*10+1);
		if(turn==me&&sound==1){
			turnSound.play();
		}
	}

	}
	/**
	 * Deals into slots 0, 1, 2 and so on in the order received, and sets the wait to 71000.
	 */
	public void  handoutCheckers(int[] i,ConnectionBase cb)
	{
		synchronized (lock) {
			waitingTime=71000;
			int id=0;
			for(int j:i){
				hand.put(id++, new Checker(j));
			}
		}
		
	}
	/**
	 * Adds each seat's hand score to the running totals, then clears the hand, the piles and any
	 * reservation.
	 */
	public void  handFinished(int[] scs,ConnectionBase cb)
	{
		synchronized (lock) {
			handScores=scs;
			for(int i=0;i<4;i++)
				scores[i]+=handScores[i];
			
			hand.clear();
			takenPlace=-1;
			for(ArrayList<Checker> thrownPlace:throwns){
				thrownPlace.clear();
			}
			handFinishTime=System.currentTimeMillis();
			handFinished=true;
		}
		
	}
	/**
	 * prevScores keeps the finished totals array, and scores gets a fresh array so the saved
	 * totals are not changed later.
	 */
	public void  gameFinished(ConnectionBase cb)
	{
		
		synchronized (lock) {
			prevScores=scores;
			scores=new int[4];
			round=0;
			gameFinishTime=System.currentTimeMillis();
			gameFinished=true;
		}
		
	}
	/**
	 * Once opened, the kind is fixed by goingTwin. Before opening, a total below yuzbir (101)
	 * selects pairs. The pers found are sent as a string built by getPers(ArrayList).
	 */
	void openHand(){
		
		if(turn!=me) showMessage("Sýra sizde deðil");
		else{
			if(opened){
				
				ArrayList<Checker[]> sent=getPers(goingTwin);
				if(sent!=null){
					gameMethod("openHand", new Object[] {getPers(sent)});
				}
				else
					showMessage("Elinizi kontrol edin. Perlerin arasýnda boþluk býrakýn.");
				
			}
			else {
				boolean twins=total<yuzbir;
				ArrayList<Checker[]> sent=getPers(twins);
				if(sent!=null){
					gameMethod("openHand", new Object[] {getPers(sent)});
				}
				else
					showMessage("Elinizi kontrol edin. Perlerin arasýnda boþluk býrakýn.");
				
			}
		}
	}
	
	/**
	 * Relies on getPers(false) filling calculatedPers and ignores its return value. A no-0 checker
	 * counts as okey.no. An okey in a series counts as the last real checker's value plus the
	 * distance to it, after the series is made ascending: [5, okey, 7] gives 1-2+7 = 6. In a
	 * colour group an okey counts as another member's number.
	 */
	int calcHand(){
		getPers(false);
		int total=0;
		
		for(Checker[] chs:calculatedPers){
			for(Checker c:chs){
				if(c.no==0)
					 total+=okey.no;				
				else if(isOkey(c)){
					if(isSeries(chs)){
						// okey value is derived from a real checker's position in the series
						boolean increasing=true;
						loop:for(int i=0;i<chs.length-1;i++){
								Checker c1=chs[i];
								if(isOkey(c1))
									continue;
								for(int j=i+1;j<chs.length;j++){
										Checker c2=chs[j];
										if(isOkey(c2))
											continue;
										int n1=c1.no==0?okey.no:c1.no;
										int n2=c2.no==0?okey.no:c2.no;
										if(n1<n2){
											increasing=true;
											break loop;
										}
										increasing=false;
										break loop;
								}
								
							}
						if(!increasing){
							Checker[] reversedPer=new Checker[chs.length];
							for(int i=0;i<reversedPer.length;i++){
								reversedPer[i]=chs[reversedPer.length-i-1];
							}
							chs=reversedPer;
						}
						int okeyIndex=0;
						int index=0;
						int value=0;
						for(int i=0;i<chs.length;i++) {
							Checker checker=chs[i];
							if(isOkey(checker)) {
								if(checker.equals(c))
									okeyIndex=i;
							}else {	
								index=i;
								value=checker.no==0?okey.no:checker.no;
							}
						}
						total+=okeyIndex-index+value;
						continue;
					}
					Checker checker;
					if(chs[0].equals(c)){
						checker=chs[1];
					}
					else
						checker=chs[0];
					
					if(isOkey(checker))
						checker=chs[2];
					
					total+=checker.no==0?okey.no:checker.no;
				}
				else
					total+=c.no;
			}
		}
		return total;
	}
	
	ArrayList<Checker[]> getPers(boolean twins){
		if(okey==null)
			return null;
			
		// Sized for at most 22 hand checkers; unused tail entries stay 0 and end up as one-checker
		// groups that isPer rejects.
		int[] index=new int[22];
		int[] checkers=new int[22];
		int i,j=0;
		for(i=0;i<30;i++){
			Checker c=hand.get(i);
			if(c!=null){
				index[j]=i;
				// Slot positions above 14 are shifted by one, so slots 14 and 15 never count as
				// neighbours and a per cannot run across them.
				if(i>14)
					index[j]++;
				checkers[j++]=c.id;
			}
		}
		ArrayList<Checker[]> pers=new ArrayList<Checker[]>();
		
		ArrayList<Checker> chs=new ArrayList<Checker>();
		for(int ch:checkers){
			Checker c=new Checker(ch);
			if(c.no==0)
				c=new Checker(okey.no*100+okey.color*10+2+c.index);
			chs.add(c);
		}
		Checker[]  handCheckers=chs.toArray(new Checker[0]);
		int size=index.length;
		// Splits the hand into runs of adjacent positions; a lone checker in the last position is
		// added separately, because the loop stops one short of the end.
		for(i=0;i<size-1;){
			int start=i;
			while(i<size-1&&index[i]==index[i+1]-1)
				i++;
			Checker[] per=copyOfRange( handCheckers,start,i+1);
			pers.add(per);
			i++;
			if(i==size-1){
				Checker[] last={handCheckers[handCheckers.length-1]};
				pers.add(last);}
		}
		ArrayList<Checker[]> sent=new ArrayList<Checker[]>();
		int checkersInPers=0;
		for(Checker[] per:pers){
			if(isPer(per,twins)){
				sent.add(per);
				checkersInPers+=per.length;
			}
		}
		// When the valid pers would use every checker in the hand, the first per is left out of
		// the result.
		if(checkersInPers!=0&&checkersInPers==hand.size()){
			sent.remove(0);
		}
		calculatedPers=sent;
		for(Checker[] per:sent){
			for(i=0;i<per.length;i++){
				Checker c=per[i];
				// An index above 2 marks a checker mapped from no 0 (real okeys have index 1 or
				// 2), so it is rebuilt from index-2 before the pers are returned.
				if(c.same(okey)&&c.index>2)
					per[i]=new Checker(c.index-2);	
			}
		}
		// Pairs are accepted only as five or more before opening; once opened, any nonzero count
		// will do. Groups need total to reach yuzbir unless already opened. Both return null when
		// the test fails, and the method also returns null when okey is unset.
		if(twins){
			if(sent.size()<5&&(!opened||sent.size()<=0))
				sent=null;
			return sent;
		}
		
		if(total<yuzbir&&(!opened||sent.size()<=0))
			sent=null;
		return sent;
	}
	/**
	 * Adds 30000 to pingTime and appends the opened pers to the board that open selects. On this
	 * client's turn, it removes those checkers from the hand and records the kind.
	 */
	public void  handOpen(String per,int open,ConnectionBase cb)
	{

		synchronized (lock) {
			pingTime+=30000;
			ArrayList<Checker[]> sent=getPers(per);
			if(open==1){
				twinBoard.addAll(sent);
			}
			else{
				board.addAll(sent);
			}
			if(turn==me){
				for(Checker[] i:sent)
					for(Checker j:i){
						if(hand.containsValue(j))
							hand.remove(findKey(j));
						else
							System.out.println("problem oldu: "+j+" açýlmaya çalýþýldý");
					}
				goingTwin=open==1;
				opened=true;
			}	
		}
		
	}
	
	/**
	 * Parses pers separated by '.' whose checker ids are separated by whitespace: "512 612 712
	 * .821 821 ." gives two pers, and an empty string gives an empty list. It is the inverse of
	 * the overload below.
	 */
	public static  ArrayList<Checker[]> getPers(String per){
		ArrayList<Checker[]> pers=new ArrayList<Checker[]>();
		StringTokenizer stk1=new StringTokenizer(per,".",false);
		while(stk1.hasMoreTokens()) {
			StringTokenizer stk2=new StringTokenizer(stk1.nextToken());
			Checker[] chs=new Checker[stk2.countTokens()];
			int j=0;
			while(stk2.hasMoreTokens()) {
				chs[j++]=new Checker(Integer.parseInt(stk2.nextToken()));
			}
			pers.add(chs);
		}
		return pers;
	}
	public static String getPers(ArrayList<Checker[]> pers){
		String s="";
		for(Checker[] chs:pers){
			for(Checker c:chs){
				s+=c.id+" ";
			}
			s+=".";
		}
		return s;
	}
	/**
	 * A pair needs exactly two checkers that are the same or include an okey; a group needs at
	 * least three forming a series or a colour group.
	 */
	public static boolean isPer(Checker[] per,boolean twins){
		
		if(twins){
			return per.length==2&&(per[0].same(per[1])||isOkey(per[0])||isOkey(per[1]));
		}
		
		return per.length>=3&&(isSeries(per)||isColored(per));
	}
	
	/**
	 * Only index 1 or 2 makes an okey, so checkers mapped from no 0 (index 3 and above) are
	 * treated as ordinary checkers.
	 */
	public static boolean isOkey(Checker ch){
		return ch.color==okey.color&&ch.no==okey.no&&(ch.index==1||ch.index==2);
	}
	
	public static boolean isSeries(Checker[] per){
		int len=per.length;
		Checker[] reversedPer=new Checker[len];
		for(int i=0;i<len;i++){
			reversedPer[i]=per[len-i-1];
		}
		
		return isAscendingSeries(per)||isAscendingSeries(reversedPer);
	}
	
	/**
	 * The starting number comes from the first non-okey checker among the first three, minus its
	 * position. Each okey then advances by one but may not pass 13, and each real checker must be
	 * the next number in the same colour. [okey,5,6] starts at 3 and passes; [12,13,okey] reaches
	 * 14 and fails.
	 */
	public static boolean isAscendingSeries(Checker[] per){
	
		Checker[] mappedPer=new Checker[per.length];
			
		for(int i=0;i<mappedPer.length;i++){
				mappedPer[i]=per[i];
				if(per[i].no==0)
					mappedPer[i]=new Checker(okey.no*100+okey.color*10+2+per[i].index);
			}
		
		int pno=mappedPer[0].no-1;
		int pcol=mappedPer[0].color;

		if(isOkey(mappedPer[0])){
			
			pno=mappedPer[1].no-2;
			pcol=mappedPer[1].color;
			if(isOkey(mappedPer[1])){
				
				pno=mappedPer[2].no-3;
				pcol=mappedPer[2].color;
			}
		}
		
		for(Checker c:mappedPer){
		
			if(isOkey(c)){
				pno++;
				if(pno>13) return false;
			}
			else{
				if(c.no!=pno+1||c.color!=pcol)
				 return false;
				else
					pno++;
			}
			
		}
		return true;
	}
	
	/**
	 * At most four checkers, all with one number and distinct colours, with okeys filling any gap:
	 * [okey, 7 red, 7 blue] passes, while two red 7s fail.
	 */
	public static boolean isColored(Checker[] per){
		if(per.length>4) return false;
		// As in isAscendingSeries, a no-0 checker is tested as the okey's face, not as an okey.
		per=per.clone();
		for(int i=0;i<per.length;i++)
			if(per[i].no==0)
				per[i]=new Checker(okey.no*100+okey.color*10+2+per[i].index);
		int num=per[0].no;
		if(isOkey(per[0])){
			if(isOkey(per[1]))
				num=per[2].no;
			else num=per[1].no;
		}
		
		ArrayList<Integer> colors=new ArrayList<Integer>();
		for(Checker c:per){
			if(isOkey(c)) continue;
 			if(c.no!=num||colors.contains(c.color)) return false;
 			colors.add(c.color);
		}

		return true;
	}
	
	  /**
	   * to is exclusive; returns null when to is below from.
	   */
	  Checker[] copyOfRange(Checker[] org,int from,int to){
		  Checker[] ar;
		  if(to<from){
			  System.out.println("Problem at copyofrange");
			  return null;
		  }
		  else{
			  ar=new Checker[to-from];
		  for(int i=from;i<to;i++){
			  ar[i-from]=org[i];
		  }
		  }
		return ar;
	}
	

	public void  penalty(int seatNo,ConnectionBase cb)
	{
		showMessage(names[seatNo]+" oyuncusu iþler taþ attý, 51 puan ceza yedi.");
	}
	/**
	 * Sends finish only after a draw with exactly one checker left; without a draw it reminds the
	 * player to draw.
	 */
	public void finishHand(){
		
		if(!checkerTaken){
			showMessage(take_checker);
		}
		else if(hand.size()==1){

			
			gameMethod("finish", new Object[0]);
		}
	}
	/**
	 * Tries ch in place of each okey on the boards and always restores the okey, so the boards are
	 * left unchanged. On board the result must be a series or a four-checker colour group; on
	 * twinBoard it must be a valid pair.
	 */
	boolean replaceOkey(Checker ch){
		Checker checker;
		for(Checker[] per:board){
			for(int i=0;i<per.length;i++){
				checker=per[i];
				if(isOkey(checker)){
					per[i]=ch;
					if(per.length>=3&&(isSeries(per)||(isColored(per)&&per.length==4))){
						per[i]=checker;
						return true;
					}
					per[i]=checker;
				}
			}
		}
		for(Checker[] per:twinBoard){
			for(int i=0;i<per.length;i++){
				checker=per[i];
				if(isOkey(checker)){
					per[i]=ch;
					if(isPer(per,true)){
						per[i]=checker;
						return true;
					}
					per[i]=checker;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same search and order as replaceOkey, but it leaves ch in the per and returns the okey it
	 * displaced, or null when there is none.
	 */
	Checker doReplaceOkey(Checker ch){
		Checker checker;
		for(Checker[] per:board){
			for(int i=0;i<per.length;i++){
				checker=per[i];
				if(isOkey(checker)){
					per[i]=ch;
					if(per.length>=3&&(isSeries(per)||(isColored(per)&&per.length==4))){
						return checker;
					}
					per[i]=checker;
				}
			}
		}
		for(Checker[] per:twinBoard){
			for(int i=0;i<per.length;i++){
				checker=per[i];
				if(isOkey(checker)){
					per[i]=ch;
					if(isPer(per,true)){
						return checker;
					}
					per[i]=checker;
				}
			}
		}
		return null;
	}
	
	/**
	 * Applies the replacement to this client's boards; on its own turn, the returned okey takes
	 * the hand slot ch came from.
	 */
	public void  okeyReplaced(int chId,ConnectionBase cb)
	{
		synchronized (lock) {
			Checker ch=new Checker(chId);	
			Checker ok=doReplaceOkey(ch);
			if(turn==me){
				int key=findKey(ch);
				hand.remove(key);
				hand.put(key,ok);
			}
		}
		
	}
	
	
	/**
	 * Uses the last drawn checker. It tries okey replacement, then a pair with a same neighbour,
	 * then the first board per it extends, sending that per's index.
	 */
	void addChecker(){
		Checker act=hand.get(active);
		if(act!=null&&opened&&hand.size()!=1){
			int i=0;
			if(replaceOkey(act)){
				gameMethod("replaceOkey", new Object[] {act.id});
			}
			else if(!twinAdd(act)){
				
				for(Checker[] per:board){
					if(tryAdd(per, act)){gameMethod("addBoard", new Object[] {act.id,i});return;}
					i++;
				}
				
			}
		}
	}	
	/**
	 * index is a checker position across the board, turned into a per index by getPerIndex; for
	 * pairs, the neighbour rule of twinAdd decides.
	 */
	void addChecker(Checker act,int index,boolean twin){
		
		if(act!=null&&opened&&hand.size()!=1&&((twin&&twinBoard.size()!=0)||(!twin&&board.size()!=0))){

				if(replaceOkey(act)){
					gameMethod("replaceOkey", new Object[] {act.id});
				}
				else {
					if(twin){
						twinAdd(act);
					}
					else {
							int k=getPerIndex(board, index);
							Checker[] per=board.get(k);
						if(per!=null&&tryAdd(per, act)){gameMethod("addBoard", new Object[] {act.id,k});return;}
					}
					System.out.println("Ýþler yok");
				}
		}
	}	

	/**
	 * Counts each per's checkers plus one separator and returns the first per whose end reaches
	 * index. With pers of sizes 3 and 4, index 2 gives 0, index 5 gives 1, and index 20 falls back
	 * to the last per, 1.
	 */
	int getPerIndex(ArrayList<Checker[]> pers,int index){
		int i=0;
		int k=0;
		for(Checker[] per:pers){
			for(Checker c:per){
				i++;
			}
			if(i>=index) return k;
				i++;k++;
		}
		return k-1;
	}
	
	/**
	 * Needs a neighbouring hand slot holding the same checker; both ids are sent so the pair is
	 * added together.
	 */
	boolean twinAdd(Checker ch){
		if(twinBoard.size()!=0){
			int i=findKey(ch);
			if(i>0&&hand.get(i-1)!=null&&ch.same(hand.get(i-1))){gameMethod("addTwinBoard", new Object[] {ch.id,hand.get(i-1).id});return true;}
			if(i<29&&hand.get(i+1)!=null&&ch.same(hand.get(i+1))){gameMethod("addTwinBoard", new Object[] {ch.id,hand.get(i+1).id});return true;}
		}
		return false;
	}
	
	/**
	 * A no-0 checker is mapped to the okey's face with index 3, so it is tested as a plain
	 * checker. ch is tried at both the end and the start of the per, under group rules only.
	 */
	static boolean tryAdd(Checker[] per,Checker ch){
		if(ch.no==0) ch=new Checker(okey.no*100+okey.color*10+3);

		Checker[] newPer=new Checker[per.length+1];
		int i;
		for( i=0;i<per.length;i++){
			newPer[i]=per[i];
		}
		newPer[per.length]=ch;
		Checker[] newPer2=new Checker[per.length+1];
		for(i=1;i<per.length+1;i++){
			newPer2[i]=per[i-1];
		}
		newPer2[0]=ch;
		return isPer(newPer,false)||isPer(newPer2,false);

	}
	
	/**
	 * The server sends the whole board, which replaces the local one; this client's hand loses the
	 * checker only on its own turn.
	 */
	public void  addBoard(int ch,String per,ConnectionBase cb)
	{
		synchronized (lock) {
			board=getPers(per);
			if(turn==me){
				Checker checker=new Checker(ch);
				if(hand.containsValue(checker))
					hand.remove(findKey(checker));
				else
					System.out.println("problem oldu: "+checker+" elde yok, iþlenmeye çalýþýldý");
				active=-1;
			}
		}
		
	}
	
	public void  addTwinBoard(int ch1,int ch2,String per,ConnectionBase cb)
	{
		synchronized (lock) {
			twinBoard=getPers(per);
			if(turn==me){
				Checker c1=new Checker(ch1);
				Checker c2=new Checker(ch2);
				if(hand.containsValue(c1))
					hand.remove(findKey(c1));
				else
					System.out.println("problem oldu: "+c1+" elde yok, iþlenmeye çalýþýldý");
				if(hand.containsValue(c2))
					hand.remove(findKey(c2));
				else
					System.out.println("problem oldu: "+c2+" elde yok, iþlenmeye çalýþýldý");
				
				active=-1;
			}
		}
		
	}
	void ping(){
		if(getServerConnection()!=null){
			getServerConnection().invokeMethod("YuzbirManager_ping",new Object[0]);
		}
	}
	/**
	 * The condition reduces to started or tableId 0.
	 */
	void newGame(){
		if(started||(!started&&tableId==0)){
			getServerConnection().invokeMethod("YuzbirManager_newGame",new Object[0]);
		}
	}
	/**
	 * Counts occupied seats 1..4 plus one.
	 */
	int waiting(){
		return players[1]+players[2]+players[3]+players[4]+1;
	}
	
	public void globalMessage(String s,ConnectionBase cb){
		showLongMessage(s);
	}

	public void online(int onl,ConnectionBase cb){
		online=onl;

	}
	/**
	 * Only at a table. A share dialog opens when loginTime%100 is 3 (3, 103 and so on), and a
	 * support prompt opens at 19, 100 or 150; each bumps loginTime so the same value does not
	 * trigger twice.
	 */
	public void gotoRoom(){
		if(tableId!=0){
			roomCtr++;
			getServerConnection().invokeMethod("YuzbirManager_gotoRoom", new Object[0]);	
			if((loginTime%100)==3){
				loginTime++;
				ctx.shareDialog();
        	}
	        else if(loginTime==19||loginTime==100||loginTime==150){
	        	loginTime++;
	        	ctx.supportApp();
	        }
	        else if(!adRemoved&&oldVersion)
        	{

        	}
			}
	}
	
	public void sitNextTo(String username){
		if(tableId==0)
			getServerConnection().invokeMethod("YuzbirManager_sitNextTo", new Object[] {username});
	}
	
	public void sit(){
		getServerConnection().invokeMethod("YuzbirManager_sit",new Object[0]);
	}
	
	public void quit(){
		getServerConnection().invokeMethod("YuzbirManager_quit",new Object[0]);
	}
	
	public void askAccountName(ConnectionBase cb){
		ctx.askName();
	}
	
	/**
	 * Builds an id string from the device serial (read by reflection), the SIM serial, the
	 * subscriber id, the wlan0 MAC and the IPv6 address, separated by " \ ", with "-" for null. An
	 * exception stops the appending, but the account request is still sent with what was gathered.
	 */
	public void createAccount(String name){
		String id="";
	    try {
	    	String deviceSerial=(String) Build.class.getField("SERIAL").get(null);
			if(deviceSerial==null)deviceSerial="-";
			id+=deviceSerial+" \\ ";
			String sims =ctx.tm.getSimSerialNumber();
			if(sims==null)sims="-";
			id+=sims+" \\ ";
			String subs=ctx.tm.getSubscriberId();
			if(subs==null)subs="-";
			id+=""+subs+" \\ ";
			String mac1=Utils.getMACAddress("wlan0");
			String ip6=Utils.getIPAddress(false);
			if(!mac1.equals(""))id+=mac1+" \\ ";
			if(!ip6.equals(""))id+=ip6;
	    } catch (Exception e) {
			e.printStackTrace();
		}
		getServerConnection().invokeMethod("YuzbirManager_createAccount", new Object[] {name,deviceId,id});
	}
	
	public void askAccountNameAgain(String message,ConnectionBase cb){
		ctx.askName(message);

	}
	public void nameTaken(ConnectionBase cb){

		ctx.changeName(getString(R.string.name_taken));
	}

	public void nameChanged(ConnectionBase cb){

		ctx.finish();
	}
	
	/**
	 * On connect, each available identifier (device serial, SIM serial, subscriber id, wlan0 MAC,
	 * IPv6) is sent with its own checkMe call. Any exception there is caught, so the online count,
	 * data, version and announcement requests are still sent afterwards.
	 */
	@Override
	public void  start(ConnectionBase cb)
	{

		System.out.println("started");

		System.out.println("baglaniyor "+deviceId);
		getServerConnection().invokeMethod("YuzbirManager_unl", new Object[0]);	
		HashMap<String, String> map = new HashMap<String, String>();
	    try {
	    	String deviceSerial=(String) Build.class.getField("SERIAL").get(null);
			if(!deviceSerial.equals(""))getServerConnection().invokeMethod("YuzbirManager_checkMe", new Object[] {deviceSerial});	
			map.put("deviceserial", deviceSerial);
			if(ctx.tm!=null){
				String sis =ctx.tm.getSimSerialNumber();
				if(sis!=null){getServerConnection().invokeMethod("YuzbirManager_checkMe", new Object[] {sis});	map.put("simserialnumber", sis);	}
				String subs=ctx.tm.getSubscriberId();
				if(subs!=null){getServerConnection().invokeMethod("YuzbirManager_checkMe", new Object[] {subs});	map.put("subscriberid", subs);	}
				if(ctx.tm.getDeviceId()!=null){	map.put("imei", ctx.tm.getDeviceId());	}
				if(ctx.tm.getSimOperator()!=null){map.put("simoperator", ctx.tm.getSimOperator());	}
			}
			
			String mac1=Utils.getMACAddress("wlan0");
	    	Utils.getMACAddress("eth0");
			String ip4=Utils.getIPAddress(true);
			String ip6=Utils.getIPAddress(false);
			if(!mac1.equals(""))getServerConnection().invokeMethod("YuzbirManager_checkMe", new Object[] {mac1});
			if(!ip6.equals(""))getServerConnection().invokeMethod("YuzbirManager_checkMe", new Object[] {ip6});
			System.out.println("ip6 : " + ip6+"   - "+mac1);
			map.put("wlan0", mac1);map.put("ip4", ip4);map.put("ip6", ip6);map.put("gameuserid", deviceId);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		getServerConnection().invokeMethod("YuzbirManager_getOnline", new Object[0]);	
		getServerConnection().invokeMethod("YuzbirManager_takeData", new Object[] {deviceId});	

		System.out.println("data taken");

			 getServerConnection().invokeMethod("YuzbirManager_checkVersion",new Object[] {getVersionName(ctx)});
			 getServerConnection().invokeMethod("YuzbirManager_getAnnouncement",new Object[0]);
	}
	
	@Override
	public void  end(ConnectionBase cb)
	{
	
		System.out.println(cb+" kapatýldý");
		// closeRequested marks a deliberate close. Any other end is a lost connection and closes the
		// activity.
		if(!closeRequested){
			showLongMessage(connection_lost);
			
			YuzbironlineActivity.act.finish();
		}
	}
	
	/**
	 * Every move goes through the single server method YuzbirManager_game, with the move name and
	 * its arguments.
	 */
	public void gameMethod(String name,Object[] p){
		
		System.out.println(name);
			getServerConnection().invokeMethod("YuzbirManager_game", new Object[] {name,p});
	}
	
	public void showInterstitial(){
			if(!adRemoved)handler.obtainMessage(15,"interstitial").sendToTarget();
	}

	public String getString(int id) {

		return ctx.getResources().getText(id).toString();
	}
	
	public AudioClip getAudioClip(int id){
		return new AudioClip(ctx,id);
	}

	/**
	 * Messages that are blank after trimming are dropped; code 0 is a short message and code 1 in
	 * showLongMessage a long one.
	 */
	public void showMessage(String message){
		String s=message.trim();
		if(!s.equals("")){
			handler.obtainMessage(0,s).sendToTarget();
		}

	}
	public void showLongMessage(String message){
		String s=message.trim();
		if(!s.equals("")){
			handler.obtainMessage(1,s).sendToTarget();
		}
	}
	/**
	 * Focuses the chat input, forces the soft keyboard open and brings the game view, the history
	 * and the ad view forward in that order.
	 */
	public void talk(){
		ctx.chat.requestFocus();
		InputMethodManager imgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		ctx.gv.bringToFront();
		ctx.history.bringToFront();
		ctx.rekmobView.bringToFront();
		ctx.isWriting=false;
	}
	
	public void lowerScore(int newScore){
		invokeMethod("lowerScore", new Object[] {newScore});
	}
	
	/**
	 * Prefixes "YuzbirManager_" to the method name, as lowerScore relies on.
	 */
	public void invokeMethod(String methodName,Object[] obj){
		getServerConnection().invokeMethod("YuzbirManager_"+methodName,obj);
	}

}
