/*
 * Acts as a process-wide one-shot broadcaster: publish marks it changed, notifies the registered
 * observers, runs the given listener's onPublished once, then removes all observers, so each
 * observer hears at most one publish unless it registers again.
 */
package app.api;

import app.callback.ClickListener;

import java.util.Observable;

/**
 * 用于向观察者广播结果的类
 */
public class ResultNotifier extends Observable {
    @Override
    public void notifyObservers() {
        super.notifyObservers();
        if (handler != null){
            handler.onPublished();
            handler = null;
        }
        deleteObservers();
    }

    public static ResultNotifier getInstance() {
        return InstanceHolder.instance;
    }

    public void publish(ClickListener clickHandler){
        setChanged();
        handler = clickHandler;
        notifyObservers();
    }

    private ClickListener handler;

    private ResultNotifier(){

    }

    // 单例模式
    private static class InstanceHolder{
        static final ResultNotifier instance = new ResultNotifier();
    }
}
