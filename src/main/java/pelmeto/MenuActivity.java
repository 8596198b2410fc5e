/*
 * Shows one level of the menu tree held in GlobalState as a drag-sortable list, and applies add,
 * remove, reorder, test and media-control actions to it. reloadMenu reads the current root and
 * wires the back icon, the listen and media buttons, the add button and the title, then rebuilds
 * the adapter. Moving up a level works by assigning globalState.menuRoot and calling reloadMenu
 * again. A local broadcast receiver updates the highlighted index and can trigger a reload. Edit
 * dialogs are chosen by item type and report back through onActionResult, which saves the menu
 * after each action.
 */
package pelmeto;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import modules.AssistantItem;
import modules.CallTextItem;
import modules.MediaItem;
import modules.NotificationItem;
import modules.TTSTimeItem;
import modules.TaskerItem;

import state.GlobalState;

import torvilin.Action;
import torvilin.ActionDialogFragment;
import torvilin.ActionListener;
import torvilin.EntryActions;

public class MenuActivity extends FragmentActivity implements ActionListener {
 
  /**
   * Removing first shifts later children left, so add(to) lands at the final drop position, e.g.
   * from 0 to 2 in [A,B,C] gives [B,C,A]; equal indices skip the rebuild and the save.
   */
  private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
    public void drop(int from, int to) {
      if (from != to) {
        Action item = menu.children.get(from);
        menu.children.remove(from);
        menu.children.add(to, item);
        updateAdapter();
        globalState.saveMenu();
      }
    }
  };

  /**
   * Index from the receiver, passed to each new adapter; -1 means none and is set in onCreate
   * before the first reload.
   */
  int highlightItem;

  /** Receives menu highlight and navigation broadcasts */
  final class MenuHighlightReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Every broadcast on this filter must carry a "type" extra; a null type throws on equals.
      String type = intent.getStringExtra("type");
      if (type.equals("highlight")) {
        highlightItem = intent.getIntExtra("highlightItem",-1);
        // An index equal to the child count, one past the last item, colors the whole list
        // background, e.g. 3 with three children.
        if(highlightItem == menu.children.size()) {
          listView.setBackgroundColor(getResources().getColor(R.color.highlight_item_backg));
        } else {
          listView.setBackgroundColor(getResources().getColor(R.color.no_highlight_item_backg));
        }
        // -1 returns the controls to the listen state, hiding the media buttons that the listen
        // click showed.
        if(highlightItem == -1) {
          Button listenButton = (Button) findViewById(R.id.tst_btn);
          Button btPlayPause = (Button) findViewById(R.id.btPlayPause);
          Button btPrev = (Button) findViewById(R.id.btPrev);
          Button btNext = (Button) findViewById(R.id.btNext);
          btPlayPause.setVisibility(View.GONE);
          btPrev.setVisibility(View.GONE);
          btNext.setVisibility(View.GONE);
          listenButton.setVisibility(View.VISIBLE);
        }
      }
      // A "navigate" broadcast reloads, because the current root may have changed.
      if(type.equals("navigate")) {
        reloadMenu();
      }
      updateAdapter();
    }
  }

  DragSortListView listView = null;

  private MenuHighlightReceiver highlightReceiver;
  
  /**
   * The instanceof checks run in order and the first match wins; any other Action type gets the
   * group editor.
   */
  public void showEditDialog(Action item) {
    FragmentManager fm = getFragmentManager();
    ActionDialogFragment editTextFragment;
    if(item instanceof TTSTimeItem) {
      editTextFragment = new TtsTimeItemEditor();
    } else if(item instanceof MediaItem) {
      editTextFragment = new MediaItemEditor();
    } else if(item instanceof AssistantItem) {
      editTextFragment = new AssistantEditFragment();
    } else if(item instanceof TaskerItem) {
      editTextFragment = new TaskerItemEditor();
    } else if(item instanceof NotificationItem) {
      editTextFragment = new NotificationItemEditor();
    } else if(item instanceof CallTextItem) {
      editTextFragment = new CallTextEditFragment();
    } else {
      editTextFragment = new GroupEditFragment();
    }

    // Fill arguments and show the dialog  
    editTextFragment.setRetainInstance(true);
    editTextFragment.setup(this, item);
    editTextFragment.show(fm, "edit_dialog");
  }

  /**
   * ADD appends the item, then opens its editor; the save at the end runs for every result code,
   * recognized or not.
   */
  public void onActionResult(Action item, int resultAction) {
    if (resultAction == EntryActions.ADD) {
      menu.children.add(item);
      updateAdapter();
      showEditDialog(item);
    }
    else if (resultAction == EntryActions.REFRESH) {
      updateAdapter();
    } else if (resultAction == EntryActions.REMOVE) {
      menu.children.remove(item);
      updateAdapter();
    } else if (resultAction == EntryActions.TEST) {
      item.action(this, 5);
    } else if (resultAction == EntryActions.PLAY_PAUSE) {
      item.action(this, 2);
    } else if (resultAction == EntryActions.PREV) {
      item.prev(this);
    } else if (resultAction == EntryActions.NEXT) {
      item.next(this);
    }
    GlobalState gs = (GlobalState) getApplicationContext();
    gs.saveMenu();
  }

  void updateAdapter() {
    // A new adapter is built each time instead of notifying the existing one; it carries the
    // current highlight.
    MenuListAdapter menuListAdapter = new MenuListAdapter(this, menu.children, highlightItem);
    listView.setAdapter(menuListAdapter);
  }

  /**
   * Current level, replaced on every reloadMenu and onBackPressed from globalState.getMenuRoot().
   */
  MenuGroup menu = null;
  GlobalState globalState;

  public void reloadMenu() {
    GlobalState globalState = (GlobalState) getApplicationContext();

    menu = globalState.getMenuRoot();
    // A null parent means the current root is the top level: the back icon is hidden and the fixed
    // title is used.
    final MenuGroup parent = (MenuGroup) globalState.findParent(menu);

    ImageView btBack = (ImageView) findViewById(R.id.icon_back);

    if(parent == null) {
      btBack.setVisibility(View.GONE);
    } else {
      btBack.setVisibility(View.VISIBLE);
      // The listener is replaced on each reload with one that captures the current parent.
      btBack.setOnClickListener(null);
      btBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Moving up means making the parent the root and reloading from it.
          globalState.menuRoot = parent;
          reloadMenu();
        }
      });
    }

    final Button listenButton = (Button) findViewById(R.id.tst_btn);

    final Button btPlayPause = (Button) findViewById(R.id.btPlayPause);
    // Lets the button text render Iconify icons.
    com.joanzapata.android.iconify.Iconify.addIcons(btPlayPause);
    final Button btPrev = (Button) findViewById(R.id.btPrev);
    com.joanzapata.android.iconify.Iconify.addIcons(btPrev);
    final Button btNext = (Button) findViewById(R.id.btNext);
    com.joanzapata.android.iconify.Iconify.addIcons(btNext);
    final Intent serviceIntent = new Intent(this, MainHandlerService.class);

    // Listen swaps itself for the three media buttons and sends "start_sbh"; the media buttons get
    // their listeners only after this click.
    listenButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        listenButton.setVisibility(View.GONE);
        btPlayPause.setVisibility(View.VISIBLE);
        btPrev.setVisibility(View.VISIBLE);
        btNext.setVisibility(View.VISIBLE);

        serviceIntent.putExtra("todo", "start_sbh");
        startService(serviceIntent);

        btPlayPause.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            serviceIntent.putExtra("todo", "choose_sbh");
            startService(serviceIntent);
          }
        });

        btPrev.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            serviceIntent.putExtra("todo", "prev_sbh");
            startService(serviceIntent);
          }
        });

        btNext.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            serviceIntent.putExtra("todo", "next_sbh");
            startService(serviceIntent);
          }
        });

      }
    });

    FloatingActionButton btNewItem = (FloatingActionButton) findViewById(R.id.new_menuitem_btn);
    btNewItem.setOnClickListener(null);
    btNewItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentManager fm = getFragmentManager();
        NewItemDialog newItemFragment = new NewItemDialog();
        newItemFragment.setRetainInstance(true);
        // The chosen new item comes back as ADD through onActionResult.
        newItemFragment.actionListener = MenuActivity.this;
        newItemFragment.show(fm, "new_dialog");
      }
    });

    TextView tbTitle = (TextView) findViewById(R.id.toolbar_title);
    if(parent == null) {
      tbTitle.setText(R.string.pref_menu_title);
    } else {
      tbTitle.setText(menu.name);
    }

    updateAdapter();
  }

  @Override
  public void onBackPressed() {
    GlobalState globalState = (GlobalState) getApplicationContext();
    menu = globalState.getMenuRoot();
    MenuGroup parent = (MenuGroup) globalState.findParent(menu);
    if(parent == null) {
      super.onBackPressed();
    } else {
      globalState.menuRoot = parent;
      reloadMenu();
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menu);

    globalState = (GlobalState) getApplicationContext();

    listView = (DragSortListView) findViewById(R.id.menu_listview);

    // Drags start on touch-down on the drag_text handle; removal is off, so the list only
    // reorders. The controller serves as both float view manager and touch listener.
    DragSortController floatViewManager = new DragSortController(listView);
    floatViewManager.setDragHandleId(R.id.drag_text);
    floatViewManager.setRemoveEnabled(false);
    floatViewManager.setSortEnabled(true);
    floatViewManager.setDragInitMode(DragSortController.ON_DOWN);

    listView.setDropListener(dropListener);
    listView.setFloatViewManager(floatViewManager);
    listView.setOnTouchListener(floatViewManager);
    listView.setDragEnabled(true);

    highlightReceiver = new MenuHighlightReceiver();
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter("menuHighlightReceiver");
    // Registered here and unregistered with the same instance in onDestroy.
    broadcastManager.registerReceiver(highlightReceiver, filter);
    // Set before reloadMenu so the first adapter shows no highlight.
    highlightItem = -1;

    reloadMenu();

    SharedPreferences settings = globalState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
    // The flag defaults to true. On first run a TTSTimeItem goes through the ADD path, which
    // appends it, opens its editor and saves the menu, and then the flag is stored as false.
    if(settings.getBoolean("menuFirstRun", true)) {
      TTSTimeItem newItem = new TTSTimeItem( getString(R.string.ttstime_item_def_name),GlobalState.newUuid());
      this.onActionResult(newItem, EntryActions.ADD);

      // Toast about first SBH
      Toast toast = Toast.makeText(this, getString(R.string.menu_first_item), Toast.LENGTH_LONG);
      toast.show();

      settings = globalState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("menuFirstRun", false);
      editor.apply();
    }
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(highlightReceiver);
    super.onDestroy();
  }
}
