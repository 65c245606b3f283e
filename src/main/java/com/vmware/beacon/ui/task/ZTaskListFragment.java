/*
 * Shows the tasks of one filter in a loader-backed list, lets the user open a task or its entity,
 * and asks for confirmation before a task command is sent. The filter id is fixed when the
 * fragment is created and read back through getFilterId, which drives both the background refresh
 * and the last-sync label. Loading starts in onActivityCreated through LoaderManager. Each
 * finished load swaps the cursor into _ListAdapter, attaches the adapter to the list once, clears
 * _IsFirstLoad and calls the Callback. The search text in _TextPattern survives state saves and
 * reaches the loader through startDataLoading and, after the first load, through refreshLoader.
 */
package com.vmware.beacon.ui.task;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.TaskCommand;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.TaskEvent.TaskEventViewer;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.common.QuickWindowActivity;

import java.io.Serializable;
import java.util.Calendar;

public class ZTaskListFragment extends ItemListFragment {
   private static Logger _Logger = Logger.getLogger(ZTaskListFragment.class);

   private static final int _LOADER_ID_TASKS_LOADER = 1;

   /**
    * Receives the fragment's navigation and load events; setCallback installs it.
    */
   public interface Callback {
      public void onZTaskOpen(long id);

      public void onZEntityOpen(long id);

      public void onLoadListFinished();

   }

   /**
    * No-op Callback used whenever none is set, so call sites never have to check _Callback for
    * null.
    */
   private static final class EmptyCallback implements Callback {
      public static final Callback INSTANCE = new EmptyCallback();

      @Override
      public void onZTaskOpen(long id) {
      }

      @Override
      public void onLoadListFinished() {
      }

      @Override
      public void onZEntityOpen(long id) {
      }

   }


   /**
    * The current task filter id is copied into the arguments under "_id", so this instance keeps
    * that filter even if CacheManager's value changes later.
    */
   public static ZTaskListFragment newInstance() {
      ZTaskListFragment fragment = new ZTaskListFragment();
      Bundle args = new Bundle();
      args.putLong("_id", CacheManager.getInstance().getTaskFilterId());
      fragment.setArguments(args);
      return fragment;
   }

   private String _TextPattern;
   private boolean _IsFirstLoad;
   private ZTaskCursorAdapter _ListAdapter;
   private Callback _Callback = EmptyCallback.INSTANCE;
   private Long mImmutableFilterId;
   private ZTaskCursorAdapter.TasksOldCursorLoader _Loader;

   /**
    * Reads "_id" from the arguments once and caches it, with -1 if the key is missing. The
    * fragment needs arguments, as newInstance sets them, or getArguments() returns null.
    */
   private void initializeArgCache() {
      if (mImmutableFilterId == null) {
         mImmutableFilterId = getArguments().getLong("_id", -1);
      }
   }

   public long getFilterId() {
      initializeArgCache();
      return mImmutableFilterId;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The adapter must exist before onActivityCreated, because restoreInstanceState and the
      // loader callbacks both use it.
      _ListAdapter = new ZTaskCursorAdapter(getThemeContext(),
            R.layout.task_list_simple_item,
            createCursorHandler());
      _IsFirstLoad = true; // cleared in onLoadFinished, checked by refreshLoader
      // Only the search text is restored here; the adapter's saved state is loaded later, in
      // restoreInstanceState.
      if (savedInstanceState != null) {
         _TextPattern = savedInstanceState.getString("ZTaskListFragment.textPattern");
      }

      _Logger.infoCat("======Creating ZTaskListFragment");
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (savedInstanceState != null) {
         restoreInstanceState(savedInstanceState);
      }
      // Runs after the adapter state is restored, so the first cursor lands in the restored
      // adapter.
      startDataLoading();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onDetach() {
      super.onDetach();
   }

   @Override
   public void onResume() {
      super.onResume();
      // always check if update is needed
      if (!isRefreshing()) {
         startRefresh(DBHelper.RefreshType.SMART);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The adapter state and the search text are saved together. onCreate reads the text back
      // under the same key, and restoreInstanceState reads the adapter state.
      _ListAdapter.onSaveInstanceState(outState);
      outState.putString("ZTaskListFragment.textPattern", _TextPattern);
   }

   /**
    * Needs _ListAdapter, so it works only after onCreate has built it.
    */
   void restoreInstanceState(Bundle savedInstanceState) {
      _ListAdapter.loadState(savedInstanceState);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // handleCommand passes a CommandWrapper to showQuickConfirm. Here a CommandWrapper is read
      // back from the "action.arg" extra and its command is run, but only for RESULT_OK, request
      // code 2929 and action code R.id.buttonOK.
      if ((resultCode == Activity.RESULT_OK) && (requestCode == 2929)) {
         int code = data.getIntExtra("action.code", -1);
         if (code == R.id.buttonOK) { // ok
            CommandWrapper cmdWrapper = (CommandWrapper) data.getSerializableExtra("action.arg");
            startTaskCommand(cmdWrapper._Command, cmdWrapper._TaskId);
         }
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      item.getItemId();
      return super.onOptionsItemSelected(item);
   }

   /**
    * Sends the command for the task through CacheManager with -1 as the second argument. Any
    * exception is only logged, never shown to the user.
    */
   private void startTaskCommand(TaskCommand cmd, long taskId) {
      try {
         CacheManager.getInstance().changeTask(getActivity(), -1, taskId, cmd.getCommand());
      }
      catch (Exception ex) {
         _Logger.error("Unable to change task", ex);
      }
   }

   /**
    * The new text reaches the loader only after the first load has finished; until then it is only
    * kept in _TextPattern.
    */
   @Override
   public void startSearch(String textPattern) {
      this._TextPattern = textPattern;
      refreshLoader();
   }

   /**
    * Returns true for the two handled codes and false for any other. For both codes msg.obj must
    * hold a Long task id, or the cast fails.
    */
   @Override
   protected boolean onHandlerMessage(Message msg) {
      boolean result = false;
      if (msg.what == 2001) {
         // open task's entity
         long id = (Long) msg.obj;
         _Callback.onZEntityOpen(id);
         result = true;
      }
      else if (msg.what == 2002) {
         // handleCommand only opens a confirmation window; within this class a command is sent
         // only from onActivityResult.
         long id = (Long) msg.obj;
         handleCommand(TaskCommand.Cancel, id);
         result = true;
      }
      return result;
   }

   /**
    * Loads the task row by id to get its name, builds the title, and opens the confirm window with
    * the command's dialog id, carrying the command and task id in a CommandWrapper. Any failure is
    * logged and shown in an error dialog.
    */
   private void handleCommand(TaskCommand cmd, long taskId) {
      try {
         CommandWrapper cmdWrapper = new CommandWrapper(cmd, taskId);
         VIMClientContract.ZTaskEvent task = VIMClientContract.ZTaskEvent.restoreZTaskEventWithId(getActivity(), taskId);
         // The title uses the cancel text whatever cmd is, with the task's label as the entity's list shows it.
         String title = getString(R.string.taskCancelConfirm, TaskEventViewer.getDisplayName(null, MOType.TASK, task.getName()));
         QuickWindowActivity.showQuickConfirm(getActivity(), this, title, cmd.getConfirmDlgId(), cmdWrapper);
      }
      catch (Exception ex) {
         _Logger.error(ex.getMessage(), ex);
         ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
      }
   }

   /**
    * Maps the list position to a task id through the adapter and passes that id to the Callback.
    */
   @Override
   public void handleItemClick(View view, int position) {
      long id = ((ZTaskCursorAdapter) getCursorAdapter()).getId(position);
      _Logger.infoCat("Task clicked, id=" + id);
      _Callback.onZTaskOpen(id);
   }

   /**
    * Reads this fragment's filter row and writes its last sync time into the timeUpdated view
    * through the timeLastSyncFormat string.
    */
   @Override
   protected void postUIUpdate() {
      VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(getActivity(), getFilterId());
      String timeStr = formatSyncTime(filter.getTimeSync());
      ViewHelper.setTextToView(getContentView(), R.id.timeUpdated, getString(R.string.timeLastSyncFormat, timeStr));
   }

   /**
    * A positive millisecond timestamp is formatted as a time, while 0 or a negative value gives an
    * empty string. For example, timeSync 0 leaves the label showing the format with no time in it.
    */
   private String formatSyncTime(long timeSync) {
      String timeStr;
      if (timeSync > 0) {
         Calendar time = Calendar.getInstance();
         time.setTimeInMillis(timeSync);
         timeStr = FormatHelper.formatTime(getActivity(), time, false);
      }
      else {
         timeStr = new String();
      }
      return timeStr;
   }

   /**
    * A data change only updates the sync label.
    */
   @Override
   protected void onDataChanged() {
      postUIUpdate();
   }

   @Override
   protected DBHelper.RefreshType checkRefresh() {
      return DBHelper.RefreshType.HARD;
   }

   @Override
   protected void postRefresh(Object data) {
      super.postRefresh(data);
   }

   /**
    * Only a HARD refresh does any work: it reloads the full entity list for this filter through
    * RefreshManager. SMART or any other type returns null without loading.
    */
   @Override
   protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
      _Logger.infoCat("Refreshing tasks, type=" + type);
      if (type == DBHelper.RefreshType.HARD) {
         RefreshManager.getInstance(getActivity()).refreshZEntityList(-1, getFilterId(), false, LoadType.Full);
      }
      return null;
   }

   @Override
   public String getTitle() {
      return getString(R.string.tasksTitle);
   }

   @Override
   protected int getLayoutId() {
      return R.layout.task_list;
   }

   @Override
   protected int getMenuId() {
      return R.menu.task_list_menu;
   }

   @Override
   protected boolean useLoader() {
      return true;
   }

   /**
    * Connects the tasks loader to _ListAdapter; the loader for _LOADER_ID_TASKS_LOADER comes from
    * ZTaskCursorAdapter.createLoader.
    */
   private final LoaderManager.LoaderCallbacks<Cursor> _LoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

      @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args) {
         return ZTaskCursorAdapter.createLoader(getActivity());
      }

      @Override
      public void onLoadFinished(Loader<Cursor> cursor, Cursor newCursor) {
         _ListAdapter.swapCursor(newCursor);
         AbsListView listView = getListView();
         // The list view can be null. The adapter is attached only while the list has none, so the
         // first finished load sets it and later loads only swap the cursor.
         if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
               setAdapter(_ListAdapter);
               listView.setAdapter(_ListAdapter);
            }
         }

         // From here on, refreshLoader pushes search text changes to the loader.
         _IsFirstLoad = false;
         _Callback.onLoadListFinished();
      }

      @Override
      public void onLoaderReset(Loader<Cursor> loader) {
         // Drops the adapter's cursor so the adapter keeps no reference once the loader releases
         // its data.
         _ListAdapter.swapCursor(null);
      }

   };

   private void startDataLoading() {
      // initLoader returns the existing loader for this id if there is one, and otherwise creates
      // it through _LoaderCallback. The cast relies on createLoader returning a
      // TasksOldCursorLoader, and the current search text is set right after.
      LoaderManager lm = getLoaderManager();
      _Loader = (ZTaskCursorAdapter.TasksOldCursorLoader) lm.initLoader(_LOADER_ID_TASKS_LOADER, null, _LoaderCallback);
      _Loader.setTextPattern(_TextPattern);
   }

   private void refreshLoader() {
      // Does nothing before the first load finishes. onContentChanged makes a started loader load
      // again with the new pattern.
      if (!_IsFirstLoad) {
         _Loader.setTextPattern(_TextPattern);
         _Loader.onContentChanged();
      }
   }

   /**
    * A null callback is replaced by EmptyCallback.INSTANCE.
    */
   public void setCallback(Callback callback) {
      _Callback = callback == null ? EmptyCallback.INSTANCE : callback;
   }

   public String getTextPattern() {
      return _TextPattern;
   }

   /**
    * Only stores the text; unlike startSearch, it does not reload the list.
    */
   public void setTextPattern(String textPattern) {
      this._TextPattern = textPattern;
   }

   /**
    * Carries a command and a task id through the confirm window as a Serializable extra.
    */
   private static class CommandWrapper implements Serializable {
      private TaskCommand _Command;
      private long _TaskId;

      private CommandWrapper(TaskCommand cmd, long taskId) {
         this._Command = cmd;
         this._TaskId = taskId;
      }
   }

}
