package jp.co.syrator.carewing2;

import java.util.Calendar;

class ThermometerData {
    private int mDataNum = 0x0000;          // データ番号
    private int mBodyTemp = 0x0000;         // 体温
    private String mModel = "";             // 型名
    private String mModelNumber = "";       // 型番
    private Calendar mMeasureTime = Calendar.getInstance(); // 測定日時

    /**
     * 測定日時を設定する
     *
     * @param year 年
     * @param month 月(0始まり)
     * @param day 日
     * @param hour 時
     * @param minute 分
     * @param second 秒
     */
    public void setmMeasureTime(int year, int month, int day, int hour, int minute, int second) {
        mMeasureTime.clear();
        mMeasureTime.set(year, month , day , hour, minute, second);
    }

    /**
     * 型番を取得する
     *
     * @return 型番
     */
    public String getmModelNumber() {
        return mModelNumber;
    }

    /**
     * 型番を設定する
     *
     * @param mModelNumber 型番
     */
    public void setmModelNumber(String mModelNumber) {
        this.mModelNumber = mModelNumber;
    }

    /**
     * データ番号を取得する
     *
     * @return データ番号
     */
    public int getmDataNum() {
        return mDataNum;
    }

    /**
     * データ番号を設定する
     *
     * @param mDataNum データ番号
     */
    public void setmDataNum(int mDataNum) {
        this.mDataNum = mDataNum;
    }

    /**
     * 体温を取得する
     *
     * @return 体温
     */
    public int getmBodyTemp() {
        return mBodyTemp;
    }

    /**
     * 体温を設定する
     *
     * @param mBodyTemp 体温
     */
    public void setmBodyTemp(int mBodyTemp) {
        this.mBodyTemp = mBodyTemp;
    }

    /**
     * 型名を取得する
     *
     * @return 型名
     */
    public String getmModel() {
        return mModel;
    }

    /**
     * 型名を設定する
     *
     * @param mModel 型名
     */
    public void setmModel(String mModel) {
        this.mModel = mModel;
    }

    /**
     * 測定日時を取得する
     *
     * @return 測定日時
     */
    public Calendar getmMeasureTime() { return mMeasureTime; }

    /**
     * 測定日時を設定する
     *
     * @param mMeasureTime 測定日時
     */
    public void setmMeasureTime(Calendar mMeasureTime) {
        this.mMeasureTime = mMeasureTime;
    }

}
