/*
 * Produces talkPagedList, a LiveData of paged HashMap rows loaded through TalkDataSourceFactory,
 * one page of TalkDataSource.PAGE_SIZE at a time with no placeholders. init stores the factory
 * field directly and then builds the LiveData from it, so refresh and the LiveData share one
 * factory. refresh invalidates the source the factory returns, which makes Paging create a fresh
 * source and publish a new list.
 */
package com.mibevo.camandchat.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.mibevo.camandchat.datasource.TalkDataSource;
import com.mibevo.camandchat.datasource.TalkDataSourceFactory;

import java.util.HashMap;

public class TalkViewModel extends ViewModel {

    private TalkDataSourceFactory talkDataSourceFactory;
    /**
     * Prefetching begins within one page of the end. For example, with a page size of 20 and 40
     * items loaded, binding item 20 schedules the third page.
     */
    public LiveData<PagedList<HashMap>> talkPagedList;
    private Application mApplication;

    public TalkViewModel(Application application){
        this.mApplication=application;
        init();
    }

    /**
     * @description: 初始化分页参数
     */
    private void init() {
        //聊天DataSource的工厂
        talkDataSourceFactory = new TalkDataSourceFactory(mApplication);
        //PagedList配置
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(TalkDataSource.PAGE_SIZE)// 设置初始化加载Item数量
                .setPageSize(TalkDataSource.PAGE_SIZE)//设置一页Item数量
                .setPrefetchDistance(TalkDataSource.PAGE_SIZE)//预取距离
                .build();
        //生成PagedList
        talkPagedList = new LivePagedListBuilder<>(talkDataSourceFactory,config).build();
    }

    /**
     * @description: 刷新列表
     */
    public void refresh(){
        // Observers keep the same LiveData. Only the PagedList inside it is replaced.
        talkDataSourceFactory.getTalkDataSource().invalidate();
    }

    public static class TalkViewModelFactory extends ViewModelProvider.NewInstanceFactory{
        private Application mApplication;
        public TalkViewModelFactory(Application application) {
            this.mApplication=application;
        }
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new TalkViewModel(mApplication);
        }
    }
}
