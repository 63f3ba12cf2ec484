/*
 * Declares no members, so all of its behaviour comes from BaseModel.
 */
package com.jalvivia.xm_p2p_live.model;

import com.jalvivia.base_mvp.model.BaseModel;

public class P2PLiveModel extends BaseModel {

}
