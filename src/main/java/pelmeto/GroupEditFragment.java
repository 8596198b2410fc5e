/*
 * Supplies the group edit dialog's layout; all other behavior comes from ActionDialogFragment.
 */
package pelmeto;

import com.alnevo.btbutfree.R;

import torvilin.ActionDialogFragment;

public final class GroupEditFragment extends ActionDialogFragment
{
  
  @Override
  public int getLayoutId()
  {
    return R.layout.dialog_edit_group;
  }

}
