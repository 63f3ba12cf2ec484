/*
 * Model for refresh/load-more screens, adding nothing to BaseModel.
 */
package com.jalvivia.base_mvp.model;

public class BaseRefreshLoadModel extends BaseModel {
}
