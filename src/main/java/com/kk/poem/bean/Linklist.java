/*
 * Builds a singly linked list of views behind an empty head node, then reveals the views one after
 * another. createlink must run before startAnim, which loads the "splash_text" anim resource and
 * plays it on each view in list order, one second apart. The head node never holds a view, so the
 * first view is head.next.
 */
package com.kk.poem.bean;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Linklist {

    public LNode head;

    class LNode {
        private View data;

        private LNode next;

        public void setData(View data) {
            this.data = data;
        }

        public View getData() {
            return data;
        }

        public void setNext(LNode next) {
            this.next = next;
        }

        public LNode getNext() {
            return next;
        }

    }

    /**
     * Replaces any earlier list, since each call starts from a fresh head. With no views the
     * head's next stays null and startAnim does nothing.
     */
    public void createlink(View... views) {
        LNode node = null, tail = null;
        head = new LNode();
        tail = head;
        for (int i = 0; i < views.length; i++) {
            node = new LNode();
            node.setData(views[i]);
            tail.setNext(node);
            tail = node;
            tail.setNext(null);
        }
    }

    public void startAnim(Context context) {
        if (head != null && head.next != null) {
            Animation animation = AnimationUtils.loadAnimation(context,
                    context.getResources().getIdentifier("splash_text", "anim", context.getPackageName()));
            doAnim(animation, head.next);
        }

    }

    private void doAnim(final Animation animation, final LNode currentNode) {
        final View current = currentNode.getData();
        current.setVisibility(View.VISIBLE);
        current.startAnimation(animation);
        final LNode nextNode = currentNode.next;
        if (nextNode != null) {
            // Every view gets the one shared Animation object. After 1000 ms this view's animation
            // is cleared and the next view starts, while the last view keeps its animation set.
            current.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //end animation
                    current.setAnimation(null);
                    //do next animation
                    doAnim(animation, nextNode);
                }
            }, 1000);
        }
    }


}
