/*
 * Declares the contract for a DMR renderer processor. Callers bind it to a DevEntity, register
 * DMRProcessorListener instances, and drive URI, playback, seek and volume calls on it. Outcomes
 * come back through the listener callbacks, and onActionFail carries the failed UPnP Action and
 * its response.
 */
package com.renridor.dlna.processor;

import com.renridor.socket.util.DevEntity;

import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;

/**
 * DMR设备处理类
 */
public interface DMRProcessor {

    /**
     * DMR设备监听器
     */
    public interface DMRProcessorListener {

        /**
         * Takes no arguments, so a listener learns only that a URI was set, not which one.
         */
        public void onSetURI();

        /**
         * 更新音量
         */
        public void onUpdateVolume(int newVolume);

        /**
         * 更新播放时间
         *
         * @param trackDurationSeconds 播放总时间
         * @param elapsedSeconds       播放时间
         */
        public void onUpdatePosition(long trackDurationSeconds, long elapsedSeconds);

        /**
         * 播放暂停后
         */
        public void onPaused();

        /**
         * 播放停止后
         */
        public void onStoped();

        /**
         * 播放成功
         */
        public void onPlaySuccessed();

        /**
         * 播放完毕
         */
        public void onPlayCompleted();

        /**
         * Action执行失败
         *
         * @param undoneAction   失败的Action
         * @param response       失败的响应
         * @param defaultMessage 默认提示
         */
        public void onActionFail(Action undoneAction, UpnpResponse response,
                                 String defaultMessage);

        /**
         * Tells listeners which PlaySourceType, DLNA or RADIO, is now playing.
         */
        public void onPlaying(PlaySourceType sourceType);
    }

    public enum PlaySourceType {
        DLNA,
        RADIO
    }

    public void setDevEntity(DevEntity devEntity);

    public void addListener(DMRProcessorListener listener);

    public void removeListener(DMRProcessorListener listener);

    public void reset();

    public int getVolume();

    public int getMaxVolume();

    public void setVolume(int next);

    /**
     * Overload keyed by a byte type code instead of a title.
     */
    public void setURI(String uri, byte type);

    public void setURI(String title, String uri);

    public void play();

    /**
     * Returns a boolean result, unlike play and stop.
     */
    public boolean pause();

    public void stop();

    public boolean seek(long pos);

    /**
     * Gives the seek target as text instead of the numeric position above.
     */
    public boolean seek(String target);

    public void stopRadio();

    public void dispose();
}
