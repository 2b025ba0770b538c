/*
 * Supplies the rows of a chat-style message list. A MessageListAdapters instance holds the
 * Context, and its inner MessageAdapter is created through that instance and reads ChatMessage
 * entries from the list it is given. For each position, getView reuses or inflates a row with the
 * outgoing or incoming layout and keeps its child views in a MessageViewHolder stored as the row's
 * tag. It then fills in the text, the date and the status icon, and plays an entry animation once
 * for messages flagged pendingAnimation.
 */
package com.renrovel.mobterminal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.com.ekotrade.mobterminal.R;
import android.support.v4.content.ContextCompat;

final public class MessageListAdapters {
    /**
     * Used for inflating rows, loading icons and loading the animation, so it must outlive every
     * adapter made from this object.
     */
    Context context;

    public MessageListAdapters(Context context) {
        this.context = context;
    }

    /**
     * Status codes compared against ChatMessage.status; a value that is neither SENT nor READ gets
     * the same icon as UNKNOWN.
     */
    static final class MessageStatus {
        public static final int SENT = 1;
        public static final int READ = 2;
        public static final int UNKNOWN = 3;
        private static final int[] allValues = new int[] {SENT, READ, UNKNOWN};
    }

    public final static class ChatMessage {
        String date;
        String text;
        boolean outgoing;
        int status;
        private boolean animated;
        /**
         * Set when the message is new; getView clears it the first time the row is shown, so the
         * animation plays only once per message.
         */
        boolean pendingAnimation;

        public ChatMessage(String text, String date, boolean outgoing, int status, boolean pendingAnimation) {
            this.date = date;
            this.text = text;
            this.outgoing = outgoing;
            this.status = status;
            this.animated = false;
            this.pendingAnimation = pendingAnimation;
        }
    }

    /**
     * Caches a row's child views plus the direction its layout was inflated for, so a recycled row
     * can be checked against the message it is about to show.
     */
    public final static class MessageViewHolder {
        public TextView bodyView;
        public TextView dateView;
        public ImageView statusView;
        public ImageView attachmentView;
        public boolean outgoing;
    }

    /**
     * Inner, non-static class: it must be created as outer.new MessageAdapter(list) so it can
     * reach the enclosing context.
     */
    public final class MessageAdapter extends ArrayAdapter {
        public List<ChatMessage> messages;
        private Drawable closedEnvelopeIcon;
        private Drawable openEnvelopeIcon;
        private Drawable unknownIcon;

        /**
         * The same list is passed to ArrayAdapter and kept in messages, so later changes to it
         * show up through getCount and getItem. The three icons are loaded once here and shared by
         * every row.
         */
        public MessageAdapter(List<ChatMessage> aMessages) {
            super(MessageListAdapters.this.context, 0, aMessages);
            this.messages = aMessages;
            this.closedEnvelopeIcon = ContextCompat.getDrawable(MessageListAdapters.this.context, R.drawable.koperta_zamknieta);
            this.openEnvelopeIcon = ContextCompat.getDrawable(MessageListAdapters.this.context, R.drawable.koperta_otwarta);
            this.unknownIcon = ContextCompat.getDrawable(MessageListAdapters.this.context, R.drawable.znak_zapytania);
        }

        @Override
        public final int getCount() {
            return (this.messages.size());
        }

        @Override
        public final Object getItem(int n) {
            // A position past the end yields null rather than an exception; getView relies on this
            // to return the recycled view unchanged.
            return (n < this.messages.size() ?  this.messages.get(n) : null);
        }

        @Override
        public final long getItemId(int n) {
            // The id is just the position, so it changes if messages are inserted or removed
            // before it.
            return n;
        }

        @Override
        public final View getView(int n, View inView, ViewGroup viewGroup) {
            ChatMessage chatMessage = (ChatMessage)this.getItem(n);
            if (chatMessage != null) {
                View outView = inView;
                MessageViewHolder viewHolder = null;
                LayoutInflater viewLayoutInflater = null;
                // A recycled view is assumed to carry a MessageViewHolder tag, which holds for
                // every view this method returns after inflating.
                if (outView != null) {
                    viewHolder = (MessageViewHolder)inView.getTag();
                } else {
                    // Create new view
                    viewLayoutInflater = (LayoutInflater)MessageListAdapters.this.context.getSystemService(
                            MessageListAdapters.this.context.LAYOUT_INFLATER_SERVICE
                    );
                    viewHolder = new MessageViewHolder();
                    viewHolder.outgoing = chatMessage.outgoing;
                    int layoutID;
                    if (chatMessage.outgoing) {
                        layoutID = R.layout.msgs_item_to;
                    } else {
                        layoutID = R.layout.msgs_item_from;
                    }
                    outView = viewLayoutInflater.inflate(layoutID, viewGroup, false);
                    outView.setTag(viewHolder);
                }
                // Check if view suits in
                if (chatMessage.outgoing) {
                    // The list view may hand over a row inflated for incoming messages; such a row
                    // lacks the "To" ids, so a fresh outgoing row replaces it.
                    if (viewHolder.outgoing != chatMessage.outgoing) {
                        // Mismatched view, create new
                        if (viewLayoutInflater == null)
                            viewLayoutInflater = (LayoutInflater)MessageListAdapters.this.context.getSystemService(
                                    MessageListAdapters.this.context.LAYOUT_INFLATER_SERVICE
                            );
                        outView = viewLayoutInflater.inflate(R.layout.msgs_item_to, viewGroup, false);
                        viewHolder = new MessageViewHolder();
                        outView.setTag(viewHolder);
                    }
                    // The child views are looked up again even on reuse, so the holder always
                    // matches the row actually returned.
                    viewHolder.outgoing = chatMessage.outgoing;
                    viewHolder.bodyView = (TextView)outView.findViewById(R.id.msgBodyTo);
                    viewHolder.dateView = (TextView)outView.findViewById(R.id.msgDateTo);
                    viewHolder.statusView = (ImageView)outView.findViewById(R.id.msgStatusTo);
                    viewHolder.attachmentView = (ImageView)outView.findViewById(R.id.msgAttachmentTo);

                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.attachmentView.setVisibility(View.GONE);
                    // For example, status 2 shows the open envelope icon, while 3 or any other
                    // unmatched value shows the unknown icon.
                    if (chatMessage.status == MessageStatus.SENT) {
                        viewHolder.statusView.setImageDrawable(this.closedEnvelopeIcon);
                    } else if (chatMessage.status == MessageStatus.READ) {
                        viewHolder.statusView.setImageDrawable(this.openEnvelopeIcon);
                    } else {
                        viewHolder.statusView.setImageDrawable(this.unknownIcon);
                    }
                } else {
                    // Mirror of the outgoing case: a row built for outgoing messages is replaced
                    // with an incoming layout.
                    if (viewHolder.outgoing != chatMessage.outgoing) {
                        // Mismatched view
                        if (viewLayoutInflater == null)
                            viewLayoutInflater = (LayoutInflater)MessageListAdapters.this.context.getSystemService(
                                    MessageListAdapters.this.context.LAYOUT_INFLATER_SERVICE
                            );
                        outView = viewLayoutInflater.inflate(R.layout.msgs_item_from, viewGroup, false);
                        viewHolder = new MessageViewHolder();
                        outView.setTag(viewHolder);
                    }
                    viewHolder.outgoing = chatMessage.outgoing;
                    viewHolder.bodyView = (TextView)outView.findViewById(R.id.msgBodyFrom);
                    viewHolder.dateView = (TextView)outView.findViewById(R.id.msgDateFrom);
                    viewHolder.statusView = (ImageView)outView.findViewById(R.id.msgStatusFrom);
                    viewHolder.attachmentView = (ImageView)outView.findViewById(R.id.msgAttachmentFrom);

                    // Incoming rows never show a status icon, and neither direction shows the
                    // attachment image.
                    viewHolder.statusView.setVisibility(View.GONE);
                    viewHolder.attachmentView.setVisibility(View.GONE);
                }

                viewHolder.bodyView.setText(chatMessage.text);
                viewHolder.dateView.setText(chatMessage.date);
                // The flag is cleared before the animation starts, so scrolling the row away and
                // back does not replay it.
                if (chatMessage.pendingAnimation) {
                    // New item, show some animation once
                    chatMessage.pendingAnimation = false;
                    outView.startAnimation(AnimationUtils.loadAnimation(MessageListAdapters.this.context, R.anim.msgs_up_from_bottom));
                }
                return outView;
            } else {
                // Reached only for positions past the end of the list.
                return inView;
            }
        }
    }

}
