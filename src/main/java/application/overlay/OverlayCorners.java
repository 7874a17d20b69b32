/*
 * Places an overlay in one of four screen corners and derives where it may move there.
 * changeCorner picks a corner from the clock once CornerChangeInterval has passed and stores it in
 * Prefs. getCornerRanges and setInitialCornerPoint combine that corner with the static
 * maxXMove/maxYMove extents to give a movement band and a start point. getCornerRanges,
 * setInitialCornerPoint and cornerPointByID return static objects that the next call overwrites.
 */
package application.overlay;

import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Random;

public class OverlayCorners {
	private static Random random;
	
	/**
	 * Corner IDs, stored as ints in Prefs under OVERLAY_CORNER and compared against by the
	 * positioning methods.
	 */
	public static final int UL = 0;
	public static final int UR = 1;
	public static final int DL = 2;
	public static final int DR = 3;
	
	public static int corner;
	public static int cornerInitial;
	public static int maxXMove;
	public static int maxYMove;

	public static CornerPoint pointByID;
	public static CornerPoint pointInitial;

	private static OverlayCornerRange ranges;
	
	/**
	 * The timestamp is saved before the corner, so the interval restarts from this call. Clearing
	 * the saved point makes getLastCornerPoint rebuild a start point for the new corner. Example:
	 * with an interval of 300000 ms and the last change 200000 ms ago, nothing changes.
	 */
	public static void changeCorner(CntOverlay cnt) {
		long diff = OverlayCorners.getDiffFromLastChange();
		if (diff >= cnt.CornerChangeInterval) {
			OverlayCorners.setLastChangeMillisNow();
			int randCorner = getCornerByTime(cnt);
			setCorner(randCorner);
			resetLastCornerPoint();
		}
	}
	
	/**
	 * Refreshes the static corner from Prefs and returns a band cnt.MaxXMove wide and cnt.MaxYMove
	 * tall against that corner's edges. Example: maxXMove 1000, cnt.MaxXMove 200 and corner UR
	 * give minX 800 and maxX 1000. An unknown corner keeps the previous values.
	 */
	public static OverlayCornerRange getCornerRanges(CntOverlay cnt) {
		if (ranges == null)
			ranges = new OverlayCornerRange();
		corner = getCorner();
		if (corner == UL) {
			ranges.minX = 0;
			ranges.maxX = cnt.MaxXMove; 
			ranges.minY = 0;
			ranges.maxY = cnt.MaxYMove;
		}else if (corner == UR) {
			ranges.minX = maxXMove - cnt.MaxXMove;
			ranges.maxX = maxXMove;
			ranges.minY = 0;
			ranges.maxY = cnt.MaxYMove;
		}else if (corner == DL) {
			ranges.minX = 0;
			ranges.maxX = cnt.MaxXMove;
			ranges.minY = maxYMove - cnt.MaxYMove;
			ranges.maxY = maxYMove;
		}else if (corner == DR) {
			ranges.minX = maxXMove - cnt.MaxXMove;
			ranges.maxX = maxXMove;
			ranges.minY = maxYMove - cnt.MaxYMove;
			ranges.maxY = maxYMove;
		}
		return ranges;
	}

	public static int randInt(int min, int max) {
		if (random == null) {
			random = new Random();
		}
		// Inclusive at both ends: min 2 and max 5 call nextInt(4), which gives 0..3, so the result
		// is 2..5.
		return min + random.nextInt(max -min + 1);
	}

	public static int getCorner() {
		return Prefs.getInt(PDec.OVERLAY_CORNER, UL);
	}

	public static void setCorner(int corner) {
		Prefs.setPref(PDec.OVERLAY_CORNER, corner);
	}
	
	public static long getLastChangeMillis() {
		// A missing value parses as 0, so the first diff is the whole current epoch time.
		return Long.parseLong(Prefs.getString(PDec.OVERLAY_LAST_CORNER_CHANGE, "0"));
	}

	public static void setLastChangeMillisNow() {
		Prefs.setPref(PDec.OVERLAY_LAST_CORNER_CHANGE, PmHelper.GetTimeInMillisNow());
	}
	
	public static long getDiffFromLastChange() {
		return PmHelper.GetTimeInMillisNowLong() - getLastChangeMillis();
	}

	public static void setLastCornerPoint(CornerPoint p) {
		Gson gson = new Gson();
		Prefs.setPref(PDec.OVERLAY_LAST_CORNER_POINT, gson.toJson(p));
	}

	/**
	 * An empty stored value, as left by resetLastCornerPoint, yields an initial point that is not
	 * saved. Otherwise the stored JSON is parsed into a new CornerPoint.
	 */
	public static CornerPoint getLastCornerPoint(CntOverlay cnt) {
		if (Prefs.getString(PDec.OVERLAY_LAST_CORNER_POINT,"").equals("")) {
			return setInitialCornerPoint(cnt);
		}
		Gson gson = new Gson();
		return gson.fromJson(Prefs.getString(PDec.OVERLAY_LAST_CORNER_POINT,""), CornerPoint.class);
	}

	public static void resetLastCornerPoint() {
		Prefs.setPref(PDec.OVERLAY_LAST_CORNER_POINT, "");
	}

	public static CornerPoint setInitialCornerPoint(CntOverlay cnt) {
		if (pointInitial == null)
			pointInitial = new CornerPoint(0, 0);
		else {
			pointInitial.X = 0;
			pointInitial.Y = 0;
		}
		
		// cornerInitial records the stored corner, but the branches below read the static corner
		// last set by getCornerRanges.
		cornerInitial = getCorner();
		if (corner == UL) {
			pointInitial.X = 0;
			pointInitial.Y = 0;
		}else if (corner == UR) {
			pointInitial.X = maxXMove;
			pointInitial.Y = 0;
		}else if (corner == DL) {
			pointInitial.X = 0;
			pointInitial.Y = maxYMove;
		}else if (corner == DR) {
			pointInitial.X = maxXMove;
			pointInitial.Y = maxYMove;
		}
		return pointInitial;
	}
	
	/**
	 * Divides the minute of the hour by the interval in whole minutes, adds one and wraps over
	 * allCorners. Example: an interval of 300000 ms at minute 17, with four corners listed:
	 * 17/5=3, 3+1=4, 4%4=0, so the first entry. At 60000 ms or less, each minute moves one entry.
	 */
	public static Integer getCornerByTime(CntOverlay cnt){
		int corner;
		if(cnt.CornerChangeInterval > 60000){
			corner = (Calendar.getInstance().get(Calendar.MINUTE) / (int)(cnt.CornerChangeInterval/60000)+1) % cnt.allCorners().size();
		}
		else{
			corner = (Calendar.getInstance().get(Calendar.MINUTE) / 1 +1) % cnt.allCorners().size();
		}
		
		return cnt.allCorners().get(corner);
	}
	
	/**
	 * Zero dimensions or the TVADVISOR_WINDOW_UL pref select fixed offsets of 10 from the origin,
	 * with maxXMove/maxYMove for the far edges. Otherwise points are relative to mWidth/mHeight.
	 * Example: mWidth 1920, screenWidth 1280 and imgWidth 200 give UL X 650 and UR X 1720. An
	 * unknown cornerID keeps the pre-filled values.
	 */
	public static CornerPoint cornerPointByID(int cornerID, CntOverlay cnt, int mWidth, int mHeight) {
		boolean ulWindow = Prefs.getBoolean(PDec.TVADVISOR_WINDOW_UL, false);
		
		boolean isVLC = false;
		if ((mWidth == 0 && mHeight == 0) || ulWindow) {
			isVLC = true;
		}
		if (pointByID == null) {
			pointByID = new CornerPoint(10, 10);
		}else{
			if(isVLC){
				pointByID.X = 10;
				pointByID.Y = 10;
			}
			else{
				pointByID.X = mWidth-cnt.screenWidth + 10;
				pointByID.Y = mHeight-cnt.screenHeight + 10;
			}
		}
		
		if(cornerID == UL){
			if(isVLC){
				pointByID.X = 10;
				pointByID.Y = 10;
			}
			else{
				pointByID.X = mWidth-cnt.screenWidth + 10;
				pointByID.Y = mHeight-cnt.screenHeight + 10;
			}
		}
		else if(cornerID == UR){
			if(isVLC){
				pointByID.X = maxXMove;
				pointByID.Y = 10;
			}
			else{
				pointByID.X = mWidth-cnt.imgWidth;
				pointByID.Y = mHeight-cnt.screenHeight;
			}				
		}
		else if(cornerID == DL){
			if(isVLC){
				pointByID.X = 10;
				pointByID.Y = maxYMove;					
			}
			else{
				pointByID.X = mWidth-cnt.screenWidth;
				pointByID.Y = mHeight-cnt.imgHeight;
			}
		}
		else if(cornerID == DR){
			if(isVLC){
				pointByID.X = maxXMove;
				pointByID.Y = maxYMove;					
			}
			else{
				pointByID.X = mWidth-cnt.imgWidth;
				pointByID.Y = mHeight-cnt.imgHeight;
			}
		}

		return pointByID;
	}
}
