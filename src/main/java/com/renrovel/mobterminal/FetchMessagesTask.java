package com.renrovel.mobterminal;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.ekotrade.mobterminal.R;

/**
 * Задача получения и обработки сообщений
 */
final class FetchMessagesTask implements Runnable {
    private final page1_activity activity;
    private final int limit;
    private final long fromTime;
    private final long toTime;
    private final MapModels.MapItem mapItem;
    private final boolean refreshList;
    private final boolean scrollToEnd;
    private final boolean playSound;
    private final boolean stopRefresh;

    FetchMessagesTask(page1_activity activity, int limit, long fromTime, long toTime, MapModels.MapItem mapItem, boolean refreshList, boolean scrollToEnd, boolean playSound, boolean stopRefresh) {
        this.activity = activity;
        this.limit = limit;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.mapItem = mapItem;
        this.refreshList = refreshList;
        this.scrollToEnd = scrollToEnd;
        this.playSound = playSound;
        this.stopRefresh = stopRefresh;
    }

    @Override
    public final void run() {
        try {
            boolean refreshListView = true;

            if (!(activity.fetchMessages(page1_activity.vehicleItems,
                    limit, fromTime, toTime, mapItem, refreshList, scrollToEnd, playSound))) {
                return;
            }

            int messageCountPrev = activity.messageCount;

            if (refreshList || scrollToEnd || playSound) {
                if (scrollToEnd || playSound) {
                    boolean visibleCurObjNotify = false;
                    int nonVisibleNotify = 0;
                    refreshListView = false;

                    for (MapModels.MapItem mapItem : page1_activity.vehicleItems) {
                        if (mapItem.unreadCount > 0) {
                            if (activity.cameraFollowing && activity.selectedButtonId == R.id.msgsBtn && mapItem.visible) {
                                mapItem.unreadCount = 0;
                                mapItem.unreadTime = 0;
                                visibleCurObjNotify = true;
                                refreshListView = true;
                            } else {
                                nonVisibleNotify += mapItem.unreadCount;
                            }
                        } else if (mapItem.pendingCount > 0 && activity.cameraFollowing && activity.selectedButtonId == R.id.msgsBtn && mapItem.visible) {
                            mapItem.pendingCount = 0;
                            refreshListView = true;
                        }
                    }

                    activity.messageCount = nonVisibleNotify;

                    if (visibleCurObjNotify) {
                        activity.saveLastMessageDate();
                    }
                }

                if (refreshListView && activity.messageAdapter != null && activity.listView != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The selection may have been cleared, e.g. by an account change, while
                            // the fetch ran; the list is then left as it is.
                            MapModels.MapItem selected = activity.selectedItem();
                            if (selected == null) return;
                            List<MessageListAdapters.ChatMessage> chatMessages = new ArrayList<>();

                            for (MapModels.TrackPoint trackPoint : selected.messages) {
                                chatMessages.add(new MessageListAdapters.ChatMessage(trackPoint.name, TerminalUtils.formatDate(trackPoint.time), (trackPoint.y & 1) == 1, trackPoint.colorIndex, false));
                            }

                            int previousCount = activity.messageAdapter.messages.size();

                            activity.messageAdapter.setNotifyOnChange(false);

                            activity.messageAdapter.messages.clear();
                            activity.messageAdapter.messages.addAll(chatMessages);

                            if (scrollToEnd) {
                                activity.messageAdapter.notifyDataSetChanged();
                                activity.listView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                                    activity.listView.smoothScrollToPosition(9999999);
                                                }
                                    });
                            } else {
                                int previousFirstVisiblePosition = activity.messageAdapter.messages.size() - previousCount;

                                activity.messageAdapter.notifyDataSetChanged();

                                activity.listView.setSelection(previousFirstVisiblePosition);
                                activity.listView.smoothScrollToPosition(previousFirstVisiblePosition - 1);
                            }
                        }
                    });
                }

                if ((scrollToEnd || playSound) && messageCountPrev != activity.messageCount) {
                    final MediaPlayer player = new MediaPlayer();
                    player.setOnCompletionListener(MediaPlayer::release);
                    if (Build.VERSION.SDK_INT >= 21) {
                        final AudioAttributes attrs = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .build();
                        player.setAudioAttributes(attrs);
                    } else {
                        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    }

                    AssetFileDescriptor descriptor = activity.getResources().openRawResourceFd(R.raw.notify);

                    try {
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        player.prepare();
                    } catch (IOException ignored) {
                    }

                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    if (scrollToEnd && !activity.cameraFollowing && activity.selectedItem() == null) {
                                        player.start();
                                    } else {
                                        player.release();
                                    }

                                    activity.showMessageCount(activity.messageCount);

                                    activity.updateMsgsNotify();
                                    activity.requestMarkerRefresh(true);
                                }
                            });
                }
            }
        } finally {
            if (stopRefresh) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {

                                    activity.refreshLayout.setRefreshing(false);
                                }
                    });
            }
        }
    }
}
