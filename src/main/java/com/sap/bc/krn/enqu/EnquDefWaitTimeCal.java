package com.sap.bc.krn.enqu;

class EnquDefWaitTimeCal implements EnquWaitTimeCal {
  private int    mMinWaitTime;
  private int    mMaxWaitTime;
  private double mGradient;
  private int    mCurrentValue;

  /**
   * Limits are clamped to 10..5000 and the gradient to 1.1..14.0.
   */
  EnquDefWaitTimeCal(int min, int max, double grad) {
    mMinWaitTime = min;
    mMinWaitTime = Math.max(mMinWaitTime, 10);
    mMinWaitTime = Math.min(mMinWaitTime, 5000);
    mMaxWaitTime = max;
    mMaxWaitTime = Math.max(mMaxWaitTime, 10);
    mMaxWaitTime = Math.min(mMaxWaitTime, 5000);
    mGradient    = grad;
    mGradient    = Math.max(mGradient, 1.1);
    mGradient    = Math.min(mGradient, 14.0);
  }

  public void initialize(
    EnquStatistic initValues, int timeout) {
    if ( initValues.getNoOfValues() > EnquStatistic.FetchRec ) {
      initValues.getValue(EnquStatistic.FetchOp);
      initValues.getValue(EnquStatistic.FetchRec);
    }
    mCurrentValue = mMinWaitTime;
  }

  
  /**
   * Grows by the gradient on each call unless waitCount is 1, capped at the maximum. With a
   * minimum of at least 10 and a gradient of at least 1.1, each step adds at least 1; 10 becomes
   * 11, then 12.
   */
  public int  getWaitTime(int waitCount) {
    if ( (mCurrentValue < mMaxWaitTime) && 
         (waitCount != 1) ) {
      mCurrentValue = Math.min((int)(mCurrentValue * mGradient), mMaxWaitTime);
    }
    
    return mCurrentValue;
  }
}
