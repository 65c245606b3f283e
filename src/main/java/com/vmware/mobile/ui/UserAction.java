package com.vmware.mobile.ui;

import java.util.HashMap;
import java.util.Map;

public class UserAction {
  public static final int _NONE  = 0;
  public static final int _DECLINED  = 1; 
  public static final int _ACCEPT_ONCE  = 2; 
  public static final int _ACCEPT_ALWAYS  = 3;

  private long _Id;
  private int _State;
  private int _Reason;

  /**
   * Actions waiting for an answer, keyed by id; an entry stays here until the static setState(id,
   * state) resolves it.
   */
  private static Map<Long, UserAction> _PendingActions = new HashMap<Long, UserAction>(); 
  public UserAction() {
    // The id is the creation time in milliseconds, and the action registers itself as pending
    // under it.
    _Id = System.currentTimeMillis();
    _State = _NONE;
    _PendingActions.put(_Id, this);
  }

  public long getId() {
    return _Id;
  }

  public int getState() {
    return _State;
  }

  public void setState(int _State) {
    this._State = _State;
  }

  public int getReason() {
    return _Reason;
  }

  public void setReason(int _Reason) {
    this._Reason = _Reason;
  }

  public void decline() {
    _State = _DECLINED;
  }

  public void acceptAndSave() {
    _State = _ACCEPT_ALWAYS;
  }

  public boolean isDeclined() {
    return _State == _DECLINED;
  }

  public boolean isAccepted() {
    return _State == _ACCEPT_ONCE || _State == _ACCEPT_ALWAYS;
  }

  /**
   * Gives the pending action with this id its final state and removes it, so it is resolved only
   * once. It then wakes every thread waiting on that action. An unknown or already resolved id
   * does nothing.
   */
  public static void setState(long id, int state) { 
    try {
      UserAction action = _PendingActions.get(id); 
      
      if (action != null) {
        action.setState(state);
        _PendingActions.remove(id);
        // notifyAll may only be called while holding the action's own monitor.
        synchronized (action) {
          action.notifyAll();      
        }
      }
    } catch(Exception e) {
    }
  }
}
