/*
 * Plain data holder pairing one guide fragment with its title, tag, right-hand text and position.
 */
package com.jalvivia.base_mvp.empty;

import com.jalvivia.base_mvp.fragment.BaseGuideFragment;

public class FragmentBean {
    public BaseGuideFragment fragment;
    public String title;
    public Object tag;
    public String rightText;
    public int index;
}
