/*
 * Keeps state shared across screens for the life of the app process: the robot list, the robot
 * currently selected, and the latest temperature, smell and humidity strings. Screens write these
 * with the setters and read them back later, and nothing here checks that values were set before
 * they are read.
 */
package jp.co.welrirel.cocorobosquare;

import android.app.Application;

import java.util.ArrayList;

import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;

/**
 * Applicationクラス
 *
 *
 */
public class CocoroboApplication extends Application {

    /**
     * COCOROBOリスト
     */
    private COCOROBOInfo[] cocorobos = null;
    /**
     * The selected robot, set only through setCocorobo and independent of the list array, so it
     * need not be one of its entries.
     */
    private COCOROBOInfo   cocorobo  = null;

    /**
     * 直近の温度情報
     */
    private String mRecentTemp;

    /**
     * 直近の臭いレベル情報
     */
    private String mRecentSmell;

    /**
     * 直近の湿度レベル情報
     */
    private String mRecentHumidity;

    /**
     * 接続先COCOROBOリストをセット
     *
     * @param cocoroboList
     *            COCOROBOリスト
     */
    public void setCocoroboList(ArrayList<COCOROBOInfo> cocoroboList) {

        // A null or empty list leaves any earlier array in place rather than clearing it.
        if (cocoroboList == null || cocoroboList.size() == 0)
            return;

        final int count = cocoroboList.size();

        // References are copied into a fresh array, so later adds or removes on the caller's
        // ArrayList do not change the stored list, though the COCOROBOInfo objects themselves are
        // shared.
        cocorobos = new COCOROBOInfo[count];

        for (int i = 0; i < count; i++) {
            cocorobos[i] = cocoroboList.get(i);
        }
    }

    /**
     * 直近の温度情報をセット
     *
     * @param temperature
     *            接続先COCOROBOの直近の温度情報
     */
    public void setRecentTemperature(String temperature) {
        mRecentTemp = temperature;
    }

    /**
     * 直近の温度情報取得
     *
     * @return 接続先COCOROBOの直近の温度情報
     */
    public String getRecentTemperature() {
        return mRecentTemp;
    }

    /**
     * 直近の臭い情報をセット
     *
     * @param smell
     *            接続先COCOROBOの直近の臭いレベル情報
     */
    public void setRecentSmell(String smell) {
        mRecentSmell = smell;
    }

    /**
     * 直近の湿度情報をセット
     *
     * @param humidity
     *           接続先COCOROBOの直近の湿度レベル情報
     */
    public void setRecentHumidity(String humidity) {
        mRecentHumidity = humidity;
    }

    /**
     * 直近の臭い情報取得
     *
     * @return 接続先COCOROBOの直近の臭いレベル情報
     */
    public String getRecentSmell() {
        return mRecentSmell;
    }

    /**
     * 直近の湿度情報取得
     *
     * @return 接続先COCOROBOの直近の湿度レベル情報
     */
    public String getRecentHumidity() {
        return mRecentHumidity;
    }

    /**
     * 接続先COCOROBOリストを返す
     *
     * @return 接続先COCOROBOリスト
     */
    public COCOROBOInfo[] getCocoroboList() {
        // Returns the stored array itself, which stays null until a non-empty list has been set.
        return cocorobos;
    }

    public void setCocorobo(COCOROBOInfo cocorobo) {
        this.cocorobo = cocorobo;
    }

    public COCOROBOInfo getCocorobo() {
        return cocorobo;
    }

}
