/*
 * Base listener for update results; both callbacks only log by default, so subclasses override
 * just the outcomes they need and receive the agent's numeric codes.
 */
package com.evrebex.myou.update;

import utils.Logger;

import com.evrebex.myou.update.model.Update;

public abstract class BelneRioUpdateListener {

    /**
     * 当调用update()方法时，该方法会被执行
     *
     * @param updateStatus 更新状态
     * @param updateInfo   更新所携带的数据
     */
    public void onUpdateReturned(int updateStatus, Update updateInfo) {
        Logger.info("onUpdateReturned() updateStatus=" + updateStatus + " update=" + (updateInfo == null ? "" : updateInfo.toString()));
    }

    public void onUpdateError(int code) {
        Logger.info("Network is unavailable");
    }

}
