package pelmeto;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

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

public class SingleModuleActivity extends FragmentActivity implements ActionListener {

  String todoExtra;
  MenuGroup menu = null;
  GlobalState globalState;
  int itemIndex;

  /**
   * Same type-to-editor mapping as the menu screen. Unmatched types get the group editor.
   */
  private void showEditDialog(Action item) {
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

  public void onActionResult(Action item, int resultAction) {
    if (resultAction == EntryActions.ADD) {
      // ADD replaces the slot instead of appending, then opens the item's editor.
      menu.children.set(itemIndex, item);
      showEditDialog(item);
    }
    else if (resultAction == EntryActions.REFRESH) {
    } else if (resultAction == EntryActions.REMOVE) {
      // Removal puts back a placeholder with a null id, which onCreate treats as an empty slot.
      menu.children.set(itemIndex, new TTSTimeItem("",null));
    } else if (resultAction == EntryActions.TEST) {
      item.action(this, 5);
    } else if (resultAction == EntryActions.PLAY_PAUSE) {
      item.action(this, 2);
    } else if (resultAction == EntryActions.PREV) {
      item.prev(this);
    } else if (resultAction == EntryActions.NEXT) {
      item.next(this);
    }

    // Persist the single module configuration
    GlobalState gs = this.globalState;
    gs.saveJson("single_module.json", gs.singleModule);

    // Refresh, remove and finish end the activity after the save; add, test and media results keep
    // it open.
    if(resultAction == EntryActions.REFRESH || resultAction == EntryActions.REMOVE || resultAction == EntryActions.FINISH) {
      this.finish();
    }

  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    globalState = (GlobalState) getApplicationContext();

    menu = globalState.getSingleModule();

    // Padding guarantees both slot indices exist before any get or set.
    while(menu.children.size() < 2) {
      menu.children.add(new TTSTimeItem("", null));
    }

    todoExtra = getIntent().getStringExtra("todo");

    if(todoExtra.equals("redial")) {
      itemIndex = 0;
    }
    else if(todoExtra.equals("voicedialer")) {
      itemIndex = 1;
    }

    // A null id marks an empty slot, as the padding placeholders have.
    if(menu.children.get(itemIndex).id != null) {
      showEditDialog(menu.children.get(itemIndex));
    } else {
      FragmentManager fm = getFragmentManager();
      NewItemDialog newItemFragment = new NewItemDialog();
      newItemFragment.setRetainInstance(true);
      // The chosen item returns as ADD and lands in the slot picked above.
      newItemFragment.actionListener = this;
      newItemFragment.show(fm, "new_dialog");
    }

  }
}
