package com.jalvivia.sdk;

/**
 * 空的占位符
 *
 */
public class EmptyPlaceholder {
}
