/*
 * Wraps MessageDataSourceFactory in a LiveData of PagedList<HashMap>, so a list loads rows one
 * page of MessageDataSource.PAGE_SIZE at a time with no placeholders. Unlike some siblings, init
 * assigns the factory field directly before building the LiveData. refresh invalidates the source
 * that the factory returns, and the Paging library then creates a replacement and publishes a new
 * list on the same LiveData.
 */
package com.mibevo.camandchat.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.mibevo.camandchat.datasource.MessageDataSource;
import com.mibevo.camandchat.datasource.MessageDataSourceFactory;

import java.util.HashMap;

public class MessageViewModel extends ViewModel {

    private MessageDataSourceFactory messageDataSourceFactory;
    /**
     * The prefetch distance equals the page size. For example, with a page size of 10 and 10 items
     * loaded, binding item 0 is already within 10 of the end, so the next page is requested almost
     * at once.
     */
    public LiveData<PagedList<HashMap>> messagePagedList;
    private Application mApplication;

    public MessageViewModel(Application application){
        this.mApplication=application;
        init();
    }

    /**
     * @description: 初始化分页参数
     */
    private void init() {
        //消息DataSource的工厂
        messageDataSourceFactory = new MessageDataSourceFactory(mApplication);
        //PagedList配置
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(MessageDataSource.PAGE_SIZE)// 设置初始化加载Item数量
                .setPageSize(MessageDataSource.PAGE_SIZE)//设置一页Item数量
                .setPrefetchDistance(MessageDataSource.PAGE_SIZE)//预取距离
                .build();
        //生成PagedList
        messagePagedList = new LivePagedListBuilder<>(messageDataSourceFactory,config).build();
    }


    /**
     * @description: 刷新
     */
    public void refresh(){
        messageDataSourceFactory.getMessageDataSource().invalidate();
    }

    public static class MessageViewModelFactory extends ViewModelProvider.NewInstanceFactory{
        private Application mApplication;
        public MessageViewModelFactory(Application application) {
            this.mApplication=application;
        }
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new MessageViewModel(mApplication);
        }
    }
}
