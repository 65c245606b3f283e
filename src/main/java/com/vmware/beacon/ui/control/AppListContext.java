/*
 * Carries the state of an app list screen between Android components: an account id, a filter id,
 * optional search parameters, pick and edit flags, and a target filter id. forIntent builds one
 * from an intent's extras and fills gaps from stored settings and cache defaults; the forList
 * factories call the constructors directly. Instances travel in intents through Parcelable, so the
 * Parcel constructor must read fields in the exact order writeToParcel writes them. Setting a
 * keyword turns the context into a search, which isSearch and getKeyword report.
 */
package com.vmware.beacon.ui.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;

public class AppListContext implements Parcelable {
  private static Logger _Logger = Logger.getLogger(AppListContext.class);

  private long _AccountId;
  private long _FilterId;
  private SearchParams _SearchParams;
  private boolean _PickMode;
  private boolean _EditMode;
  private long _TargetFilterId;

  public AppListContext(long accountId, long listId, boolean pickMode, boolean editMode) {
    // Without a target filter, -1 is stored as the target filter id.
    this(accountId, listId, pickMode, editMode, -1);
  }

  public AppListContext(long accountId, long listId, boolean pickMode, boolean editMode,
      long targetListId) {
    _AccountId = accountId;
    _FilterId = listId;
    _PickMode = pickMode;
    _EditMode = editMode;
    _TargetFilterId = targetListId;

    _Logger.infoCat("----AppListContext=" + this + ", pickMode=" + _PickMode
        + ", editMode=" + _EditMode + ", targetFilter=" + _TargetFilterId);
  }

  public static AppListContext forIntent(Activity context, Intent intent) {
    // Each id is -1 when missing from the intent and then falls back in stages; the account goes
    // straight to the cached default account.
    long accountId = intent.getLongExtra("accountId_", -1);
    long filterId = intent.getLongExtra("folderId_", -1);

    if (accountId == -1) {
      accountId = CacheManager.getInstance().getDefaultAccountId(context);
    }

    if (filterId == -1) {
      // A filter id remembered in settings is kept only if restoreZFilterWithId finds a filter for
      // it; otherwise it is reset to -1 so the cache default is tried next.
      filterId = SettingsHelper.get(context, "folderId_", -1L);
      if (VIMClientContract.ZFilter.restoreZFilterWithId(context, filterId) == null) {
        filterId = -1;
      }
    }
    if (filterId == -1) {
      filterId = CacheManager.getInstance().getDefaultCategoryId();
      _Logger.infoCat("----Got default filter, id=" + filterId);
    }

    boolean isEdit = intent.getBooleanExtra("edit", false);
    // Contexts built from an intent always start outside pick mode and with no target filter.
    AppListContext ret = new AppListContext(accountId, filterId, false, isEdit);
    // If even the default category gives -1, the context becomes a search with an empty keyword,
    // so isSearch returns true.
    if (filterId == -1) {
      ret.setSearchParams(new SearchParams(filterId, new String()));
    }
    return ret;
  }

  public static AppListContext forList(long accountId, long listId) {
    return new AppListContext(accountId, listId, false, false);
  }

  public static AppListContext forList(long accountId, long listId, boolean pickMode, boolean editMode) {
    return new AppListContext(accountId, listId, pickMode, editMode);
  }

  public static AppListContext forList(long accountId, long listId, boolean pickMode, boolean editMode, long targetFilterId) {
    return new AppListContext(accountId, listId, pickMode, editMode, targetFilterId);
  }

  public boolean isSearch() {
    return _SearchParams != null;
  }

  @Override
  public boolean equals(Object o) {
    boolean ret = (o == this);
    if (!ret) {
      ret = (o != null && o instanceof AppListContext);
      if (ret) {
        AppListContext om = (AppListContext) o;
        // The target filter id is not compared, so two contexts that differ only in target filter
        // are equal.
        ret = (_AccountId == om._AccountId && _FilterId == om._FilterId
            && _PickMode == om._PickMode && _EditMode == om._EditMode
            && Objects.equal(_SearchParams, om._SearchParams));
      }
    }
    return ret;
  }

  @Override
  public int hashCode() {
    // Hashes a subset of the fields that equals compares, so equal contexts always hash alike,
    // while contexts differing only in edit mode or search share a hash.
    return Objects.hashCode(_AccountId, _FilterId, _PickMode);
  }

  @Override
  public String toString() {
    return "[AppListContext "  + _AccountId + ":" + _PickMode + ":" + _EditMode + "]";
  }

  // Parcelable
  private AppListContext(Parcel in) {
    // Reads account, filter, pick flag, edit flag, search params and target filter in the same
    // order writeToParcel writes them; changing one side without the other corrupts every later
    // field.
    _AccountId = in.readLong();
    _FilterId = in.readLong();
    // Booleans travel as ints, with 1 for true and 0 for false.
    _PickMode = in.readInt() > 0;
    _EditMode = in.readInt() > 0;
    _SearchParams = in.readParcelable(SearchParams.class.getClassLoader());
    _TargetFilterId = in.readLong();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(_AccountId);
    dest.writeLong(_FilterId);
    dest.writeInt(_PickMode ? 1 : 0);
    dest.writeInt(_EditMode ? 1 : 0);
    dest.writeParcelable(_SearchParams, flags);
    dest.writeLong(_TargetFilterId);
  }

  /**
   * Android uses this creator to rebuild instances from a parcel, for example when they are read
   * back from intent extras.
   */
  public static Parcelable.Creator<AppListContext> CREATOR
      = new Parcelable.Creator<AppListContext>() {

    @Override
    public AppListContext createFromParcel(Parcel source) {
      return new AppListContext(source);
    }

    @Override
    public AppListContext[] newArray(int size) {
      return new AppListContext[size];
    }
  };

  public long getAccountId() {
    return _AccountId;
  }

  public void setAccountId(long _AccountId) {
    this._AccountId = _AccountId;
  }

  public String getKeyword() {
    // Null means the context is not a search.
    return (_SearchParams == null ? null : _SearchParams.mFilter);
  }

  public void setKeyword(String keyword) {
    if (keyword == null) {
      _SearchParams = null;
    } else {
      // The search params capture the filter id at the moment of the call; a later setFilterId
      // does not update them.
      _SearchParams = new SearchParams(_FilterId, keyword);
    }
  }

  public long getFilterId() {
    return _FilterId;
  }

  public void setFilterId(long _FilterId) {
    this._FilterId = _FilterId;
  }

  public SearchParams getSearchParams() {
    return _SearchParams;
  }

  public void setSearchParams(SearchParams _SearchParams) {
    this._SearchParams = _SearchParams;
  }

  public boolean isPickMode() {
    return _PickMode;
  }

  public void setPickMode(boolean _PickMode) {
    this._PickMode = _PickMode;
  }

  public boolean isEditMode() {
    return _EditMode;
  }

  public void setEditMode(boolean _EditMode) {
    this._EditMode = _EditMode;
  }

  public long getTargetFilterId() {
    return _TargetFilterId;
  }

  public void setTargetFilterId(long _TargetFilterId) {
    this._TargetFilterId = _TargetFilterId;
  }
}
