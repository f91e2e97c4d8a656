package jp.co.syrator.carewing2;

import java.util.Calendar;

/**
 * 血圧値結果を格納する場所です。
 */
class BloodPressureMeterData
{
    /** データ番号 */
    private int mDataNum                   = 0;
    /** 最高血圧 */
    private int mSystolicBp                = 0;
    /** 最低血圧 */
    private int mDiastolicBp               = 0;
    /** 脈拍 */
    private int mPulse                     = 0;
    /** model名前 */
    private String mModel                  = null;
    /** model番号 */
    private String mModelNumber            = null;
    /** 測定時刻 */
    private Calendar mMeasureTime          = null;
    
    public BloodPressureMeterData()
    {
        mDataNum        = 0;
        mSystolicBp     = 0;
        mDiastolicBp    = 0;
        mPulse          = 0;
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
    public void setmMeasureTime(int year, int month, int day, int hour, int minute, int second)
    {
        this.mMeasureTime.clear();
        this.mMeasureTime.set(year, month, day, hour, minute, second);
    }

    /** @return mModelNumber model番号 */
    public String getmModelNumber()
    {
        return mModelNumber;
    }
    /** @param mModelNumber Set mModelNumber value */
    public void setmModelNumber(String mModelNumber)
    {
        this.mModelNumber = mModelNumber;
    }
    /** @param mDataNum */
    public void setmDataNum(int mDataNum) {
        this.mDataNum = mDataNum;
    }
    /** @return mDataNum */
    public int getmDataNum() {
        return mDataNum;
    }

    /**
     * @return mSystolicBp　最高血圧
     */
    public int getmSystolicBp() {
        return mSystolicBp;
    }

    /**
     * @param mSystolicBp 設定値 mSystolicBp
     */
    public void setmSystolicBp(int mSystolicBp) {
        this.mSystolicBp = mSystolicBp;
    }

    /**
     * @return mDiastolicBp 最低血圧
     */
    public int getmDiastolicBp() {
        return mDiastolicBp;
    }

    /**
     * @param mDiastolicBp 設定値 mDiastolicBp
     */
    public void setmDiastolicBp(int mDiastolicBp) {
        this.mDiastolicBp = mDiastolicBp;
    }

    /**
     * @return mPulse 脈拍
     */
    public int getmPulse() {
        return mPulse;
    }

    /**
     * @param mPulse 設定値 mPulse
     */
    public void setmPulse(int mPulse) {
        this.mPulse = mPulse;
    }
    /**
     * @return mModel
     */
    public String getmModel() {
        return mModel;
    }

    /**
     * @param mModel 設定値 mModel
     */
    public void setmModel(String mModel) {
        this.mModel = mModel;
    }

    /**
     * @return mMeasureTime　測定時刻
     */
    public Calendar getmMeasureTime() {
        return mMeasureTime;
    }
}
