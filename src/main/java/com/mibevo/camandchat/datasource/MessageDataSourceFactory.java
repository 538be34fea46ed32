/*
 * Creates MessageDataSource objects for the Paging library and keeps the latest one. Each create()
 * builds a new source with the stored Application, saves it for getMessageDataSource() and posts
 * it to a MutableLiveData for observers.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class MessageDataSourceFactory extends DataSource.Factory {
    private MutableLiveData<MessageDataSource> mutableLiveData;

    private MessageDataSource messageDataSource;
    private Application mApplication = null;
    public MessageDataSourceFactory(Application application) {
        this.mApplication = application;
        mutableLiveData = new MutableLiveData<>();
    }

    @Override
    public DataSource create() {
        // Paging calls create() again after a source is invalidated, so the field moves to the new
        // source; before the first call the getter returns null.
        messageDataSource = new MessageDataSource(mApplication);
        // postValue hands the value to the main thread, so observers see it asynchronously.
        mutableLiveData.postValue(messageDataSource);
        return messageDataSource;
    }

    public MessageDataSource getMessageDataSource() {
        return messageDataSource;
    }

    public MutableLiveData<MessageDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
