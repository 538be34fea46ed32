/*
 * Makes a fresh VideoDataSource whenever the Paging library asks and publishes it through a
 * LiveData, so the latest source can be reached from outside.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class VideoDataSourceFactory extends DataSource.Factory {
	private Application mApplication = null;
	private VideoDataSource dataSource;
	private MutableLiveData<VideoDataSource> mutableLiveData;

	public VideoDataSourceFactory(Application application) {
		this.mApplication = application;
		mutableLiveData = new MutableLiveData<>();
	}

	@Override
	public DataSource create() {
		dataSource = new VideoDataSource(mApplication);
		// postValue delivers to observers later on the main thread, while getDataSource sees the
		// new source at once.
		mutableLiveData.postValue(dataSource);
		return dataSource;
	}

	public VideoDataSource getDataSource() {
		return dataSource;
	}

	public MutableLiveData<VideoDataSource> getMutableLiveData() {
		return mutableLiveData;
	}

}
