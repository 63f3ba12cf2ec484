/*
 * Callbacks a guide page uses to move, finish, cancel or remove pages.
 */
package com.jalvivia.base_mvp.listener;

public interface GuideListener {
       void toNext();
       void toPrev();
       void toOver();
       void toCancel();
       void toRemove(int index);
       void toRemoveLast();
       int getFragmentSize();
       int getCurrentIndex();
}
