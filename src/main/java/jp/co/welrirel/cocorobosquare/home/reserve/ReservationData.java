package jp.co.welrirel.cocorobosquare.home.reserve;

/**
 *  予約お出かけ機能の日付毎の時刻（時、分）
 *
 *
 */
public class ReservationData {
	public static ReservationData data;

	/**
	 * Indexed by SUNDAY..SATURDAY (0 to 6).
	 */
	public int hour[] = new int[7];
	public int min[] = new int[7];

	//日付
	public static final int SUNDAY 				= 0;
	public static final int MONDAY 				= 1;
	public static final int TUESDAY 			= 2;
	public static final int WEDNESDAY			= 3;
	public static final int THURSDAY 			= 4;
	public static final int FRIDAY 				= 5;
	public static final int SATURDAY 			= 6;

	public int authStatus = 0;

	public ReservationData(){
		for (int i = SUNDAY; i <= SATURDAY; i++) {
			hour[i] = -1;
			min[i] = -1;
		}
		authStatus = 0;
	}

	/**
	 * For example, 7 and 5 give "07:05". Returns null when the day is out of range or the time is
	 * invalid.
	 */
	public String getTimeString(int day){
		if (isReserved(day)) {
			return String.format("%02d:%02d", hour[day], min[day]);
		} else {
			return null;
		}
	}

	/**
	 * 時刻の妥当性判定
	 * @return 0:00～23:59の範囲内ならtrue
	 */
	private boolean isValidTime(int hourVal, int minVal) {
		// A new object has -1 for every day, as sent for a deleted day, so no day counts as
		// reserved.
		return (hourVal >= 0 && 23 >= hourVal && minVal>= 0 && 59 >= minVal);
	}

	/**
	 * 指定した曜日の予約済状態判定（予約済はtrue）
	 * @return 予約済ならtrue
	 */
	public boolean isReserved(int day) {
		if (day < SUNDAY || day > SATURDAY) {
			return false;	// 指定異常
		} else {
			return isValidTime(hour[day], min[day]);
		}
	}

}
