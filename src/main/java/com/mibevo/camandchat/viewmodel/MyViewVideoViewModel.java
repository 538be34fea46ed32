/*
 * Holds a LiveData of PagedList<HashMap> drawn from MyViewVideoDataSourceFactory, with every size
 * setting equal to MyViewVideoDataSource.PAGE_SIZE and no placeholders. The constructor stores the
 * Application and then runs init, which builds the factory and the LiveData and keeps the factory.
 * refresh invalidates the factory's current source, and the Paging library answers by requesting a
 * new source and posting a new list.
 */
package com.mibevo.camandchat.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.mibevo.camandchat.datasource.MyViewVideoDataSource;
import com.mibevo.camandchat.datasource.MyViewVideoDataSourceFactory;

import java.util.HashMap;

public class MyViewVideoViewModel extends ViewModel {

    private MyViewVideoDataSourceFactory dataSourceFactory;
    /**
     * With placeholders off, size() counts only the items loaded so far and grows page by page,
     * rather than reporting the full count up front.
     */
    public LiveData<PagedList<HashMap>> pagedList;
    private Application mApplication;

    public MyViewVideoViewModel(Application application){
        this.mApplication=application;
        init();
    }

    /**
     * @description: 初始化分页参数
     */
    private void init() {
        //音视频DataSource的工厂
        MyViewVideoDataSourceFactory factory = new MyViewVideoDataSourceFactory(mApplication);
        //PagedList配置
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(MyViewVideoDataSource.PAGE_SIZE)// 设置初始化加载Item数量
                .setPageSize(MyViewVideoDataSource.PAGE_SIZE)//设置一页Item数量
                .setPrefetchDistance(MyViewVideoDataSource.PAGE_SIZE)//预取距离
                .build();
        //生成PagedList
        pagedList = new LivePagedListBuilder<>(factory,config).build();
        // This assignment comes after the LiveData is built, but it is still inside the
        // constructor's call to init, so refresh always finds it set.
        dataSourceFactory=factory;
    }

    /**
     * @description: 刷新列表
     */
    public void refresh(){
        dataSourceFactory.getDataSource().invalidate();
    }

    public static class ViewModelFactory extends ViewModelProvider.NewInstanceFactory{
        private Application mApplication;
        public ViewModelFactory(Application application) {
            this.mApplication=application;
        }
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new MyViewVideoViewModel(mApplication);
        }
    }
}
