package jp.co.syrator.carewing2;

import java.util.Calendar;

/**
 * 血糖値結果を格納する場所です。
 */
class BloodGlucoseMeterData
{
    /** データ番号 */
    private int mDataNum                   = 0;
    /** ソフトウェアバージョン */
    private String mSoftWareVersion        = "";
    /** model名前 */
    private String mModel                  = "";
    /** model番号 */
    private String mModelNumber            = "";
    /** 血糖値 */
    private int mGlucoValue                = 0;
    /** 測定時刻 */
    private Calendar mMeasureTime          = null;
    
    public BloodGlucoseMeterData()
    {
        mDataNum        = 0;
        mSoftWareVersion = "";
        mModel          = "";
        mGlucoValue    = 0;
        mMeasureTime    = Calendar.getInstance();
    }
    
    /**
    * @param year Set mMeasureTime YEAR value
    * @param month Set mMeasureTime MONTH value
    * @param day Set mMeasureTime DAY_OF_MONTH value
    * @param hour Set mMeasureTime HOUR_OF_DAY value
    * @param minute Set mMeasureTime MINUTE value
    * @param second Set mMeasureTime SECOND value
    */
    public void setmMeasureTime(int year, int month, int day, int hour, int minute, int second) {
        this.mMeasureTime.clear();
        this.mMeasureTime.set(year, month, day, hour, minute, second);
    }
    /** @param mDataNum */
    public void setmDataNum(int mDataNum) {
        this.mDataNum = mDataNum;
    }
    /** @return mDataNum */
    public int getmDataNum() {
        return mDataNum;
    }
    /** @return mSoftWareVersion */
    public String getmSoftWareVersion() {
        return mSoftWareVersion;
    }
    /** @param mSoftWareVersion 設定値 mSoftWareVersion */
    public void setmSoftWareVersion(String mSoftWareVersion) {
        this.mSoftWareVersion = mSoftWareVersion;
    }
    public String getmModel() {
        return mModel;
    }

    public String getmModelNumber() {
        return mModelNumber;
    }
    /** @param mModelNumber 設定値 mModelNumber */
    public void setmModelNumber(String mModelNumber) {
        this.mModelNumber = mModelNumber;
    }

    public int getmGlucoValue() {
        return mGlucoValue;
    }

    public void setmGlucoValue(int mGlucoValue) {
        this.mGlucoValue = mGlucoValue;
    }

    /**
     * @return mMeasureTime　測定時刻
     */
    public Calendar getmMeasureTime() {
        return mMeasureTime;
    }

}
