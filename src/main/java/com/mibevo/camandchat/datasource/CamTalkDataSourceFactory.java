/*
 * Paging DataSource.Factory that builds a new CamTalkDataSource on each create() call, which the
 * paging library makes when it first builds the list or after the previous source is invalidated.
 * It remembers the source for getTalkDataSource and posts it to a MutableLiveData so observers
 * receive the newest source.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class CamTalkDataSourceFactory extends DataSource.Factory {
    private CamTalkDataSource talkDataSource;
    private MutableLiveData<CamTalkDataSource> mutableLiveData;
    private Application mApplication = null;

    public CamTalkDataSourceFactory(Application application) {
        mApplication = application;
        mutableLiveData = new MutableLiveData<CamTalkDataSource>();
    }

    @Override
    public DataSource create() {
        talkDataSource = new CamTalkDataSource(mApplication);
        // postValue delivers later on the main thread, so create may run on a background thread.
        mutableLiveData.postValue(talkDataSource);
        return talkDataSource;
    }

    /**
     * Null before the first create call.
     */
    public CamTalkDataSource getTalkDataSource(){
        return talkDataSource;
    }

    public MutableLiveData<CamTalkDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
