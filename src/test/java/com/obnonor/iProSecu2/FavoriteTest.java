/*
 * Checks favorite groups of IP cameras: a group made from the single view, a second camera added
 * to it, its members listed sorted by name, opened as quad and single views, a member removed, and
 * groups surviving restartApp with deletions made in edit mode. named builds a camera site with a
 * given name so that the sort order can be checked. rowText renders one row through the adapter to
 * read a text view from it.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.iProSecu2.Favorite.AddFavoriteActivity;
import com.obnonor.iProSecu2.Favorite.FavoriteListActivity;
import com.obnonor.iProSecu2.Favorite.FavoriteListIPCamActivity;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamView;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;

import java.util.Arrays;

import org.junit.Test;

/** J21 favorites. */
public class FavoriteTest extends AppTestCase {

	private NodeSite named(String name, int port) {
		NodeSite site = site(port, true);
		site.setName(name);
		return site;
	}

	/**
	 * Builds the row with getView instead of reading a laid-out child, so it works on a ListView
	 * that has never been measured.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void groupMadeFromTheSingleView_listedOpenedAsQuadAndSingle_cameraRemoved() {
		add(named("Yard", standIn.plainCamera.port()));
		add(named("Door", standIn.camera.port()));
		app.enterIPCamMode();
		// Door was added second, so channel index 1 puts Door in the new group Outside.
		app.setChannelSelected(1);
		SingleIPCamView single = launch(SingleIPCamView.class);
		shadowOf(single).clickMenuItem(R.id.menu_ipcam_favorite);
		AddFavoriteActivity add = next(single, AddFavoriteActivity.class);
		((EditText) add.findViewById(R.id.add_favorite_name)).setText("Outside");
		click(add, R.id.add_favorite_create);
		assertTrue(add.isFinishing());
		// Yard is then added by tapping row 0 of the existing groups in a fresh
		// AddFavoriteActivity, with no name entered.
		app.setChannelSelected(0);
		AddFavoriteActivity again = launch(AddFavoriteActivity.class);
		ListView groupsToAdd = (ListView) again.findViewById(R.id.add_favorite_list);
		groupsToAdd.performItemClick(null, 0, 0);

		FavoriteListActivity groups = launch(FavoriteListActivity.class);
		ListView groupList = (ListView) groups.findViewById(R.id.favorite_list);
		assertEquals(1, groupList.getCount());
		assertEquals("Outside", rowText(groupList, 0, R.id.list_name));
		groupList.performItemClick(null, 0, 0);
		FavoriteListIPCamActivity members = next(groups, FavoriteListIPCamActivity.class);
		ListView memberList = (ListView) members.findViewById(R.id.ipcam_list_view);
		// Members are sorted by name, so Door comes before Yard even though Yard was added first.
		waitFor("the sorted members", () -> memberList.getCount() == 2 && rowText(memberList, 0, R.id.IPCamName).equals("Door"));
		assertEquals("Yard", rowText(memberList, 1, R.id.IPCamName));

		shadowOf(members).clickMenuItem(R.id.menu_split4);
		QuadIPCamView quad = next(members, QuadIPCamView.class);
		// A group's quad view hides the tab button, and with only two members the third box is
		// hidden too.
		assertEquals(View.INVISIBLE, quad.findViewById(R.id.quad_tab_button).getVisibility());
		View box = page(quad, R.id.quad_viewpager_fragment);
		waitFor("the group's cameras", () -> ((TextView) box.findViewById(R.id.ipcam_quad_label1)).getText().toString().equals("Door"));
		assertEquals(View.INVISIBLE, box.findViewById(R.id.quad_view_box3).getVisibility());

		memberList.performItemClick(null, 1, 1);
		// Opening a member from a group uses cam_view_mode 3, and the single view's pager then
		// holds one page per member, 2.
		assertEquals(3, shadowOf(members).peekNextStartedActivity().getIntExtra("cam_view_mode", 0));
		SingleIPCamView favorite = next(members, SingleIPCamView.class);
		assertEquals(2, ((ViewPager) favorite.findViewById(R.id.single_viewpager_fragment)).getAdapter().getCount());
		shadowOf(favorite).clickMenuItem(R.id.menu_remove_favorite);
		assertTrue(favorite.isFinishing());
		// Row 1 was Yard, so the id left in the group is Door's, which is camera 1 in the pool.
		assertEquals(1, pool.getFavoriteIPCamList().size());
		assertEquals(pool.getIPCam(1).getSite().getId(), pool.getFavoriteIPCamList().get(0));

		app.setChannelSelected(0);
		SingleIPCamView remaining = launch(SingleIPCamView.class, new Intent(app, SingleIPCamView.class).putExtra("cam_view_mode", 3));
		String first = pool.getIPCam(0).getSite().getName();
		// In a group's single view, choosing stream item 1 must leave camera 0's name as it was,
		// and camera 1's site must not end up in high quality.
		click(remaining, R.id.btn_stream);
		chooseInDialog(1);
		assertEquals(first, pool.getIPCam(0).getSite().getName());
		assertFalse(pool.getIPCam(1).getSite().getHighQuality());
	}

	@Test
	public void groupsSurviveARestart_editModeDeletesAGroupAndAMember() {
		add(named("Door", standIn.camera.port()));
		add(named("Yard", standIn.plainCamera.port()));
		// Group 0 is Outside and gets both cameras in pool order; Inside stays empty.
		pool.addFavoriteList("Outside");
		pool.addFavoriteList("Inside");
		pool.addIPCamFavorite(0, pool.getIPCam(0).getSite().getId());
		pool.addIPCamFavorite(0, pool.getIPCam(1).getSite().getId());
		restartApp();
		assertEquals(Arrays.asList("Outside", "Inside"), pool.getFavoriteListName());
		// setFavoriteIPCamList must select the group before getFavoriteIPCamList reads its ids.
		pool.setFavoriteIPCamList(0);
		assertEquals(Arrays.asList(pool.getIPCam(0).getSite().getId(), pool.getIPCam(1).getSite().getId()), pool.getFavoriteIPCamList());

		app.enterIPCamMode();
		FavoriteListIPCamActivity members = launch(FavoriteListIPCamActivity.class);
		ListView memberList = (ListView) members.findViewById(R.id.ipcam_list_view);
		// Edit mode shows the delete buttons; deleting row 0 must drop the group to one member
		// right away.
		shadowOf(members).clickMenuItem(R.id.menu_edit);
		waitFor("the members", () -> memberList.getCount() == 2);
		memberList.getAdapter().getView(0, null, memberList).findViewById(R.id.IPCamDelete).performClick();
		assertEquals(1, pool.getFavoriteIPCamList().size());

		FavoriteListActivity groups = launch(FavoriteListActivity.class);
		ListView groupList = (ListView) groups.findViewById(R.id.favorite_list);
		shadowOf(groups).clickMenuItem(R.id.menu_edit);
		// Row 1 of the group list is Inside, whose delete button must be visible in edit mode.
		View delete = groupList.getAdapter().getView(1, null, groupList).findViewById(R.id.IPCamDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The restart proves that both deletions were stored: only Outside remains, with its one
		// member.
		restartApp();
		assertEquals(Arrays.asList("Outside"), pool.getFavoriteListName());
		pool.setFavoriteIPCamList(0);
		assertEquals(1, pool.getFavoriteIPCamList().size());
	}
}
