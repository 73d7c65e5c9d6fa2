package com.welteren.gcd10000.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welteren.gcd10000.entity.DeviceVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Local devices in t_device: the engine's state on a device never becomes a query term. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	@Test
	public void deviceSavedWhileOnlineIsFoundAndDeleted() {
		Context ctx = RuntimeEnvironment.getApplication();
		DeviceVO vo = new DeviceVO("u1", "PZWYZ-000001-AAAAA", "Gate", "admin", "");
		DBManager.addDevice(ctx, vo);
		vo.setIsOnline(1);
		vo.setValidPwd(true);
		vo.setName("Front gate");
		assertEquals(1, DBManager.updateDevice(ctx, vo));

		List<DeviceVO> found = DBManager.findDevices(ctx, new DeviceVO("u1", null));
		assertEquals(1, found.size());
		assertEquals("Front gate", found.get(0).getName());
		assertEquals("PZWYZ-000001-AAAAA", found.get(0).getDid());
		// a device with neither account nor DID matches no row, rather than every row
		assertEquals(0, DBManager.updateDevice(ctx, new DeviceVO(null, null, "Nobody", "admin", "")));
		assertEquals("Front gate", DBManager.findDevices(ctx, new DeviceVO("u1", null)).get(0).getName());

		DBManager.deleteDevices(ctx, new DeviceVO("u1", "PZWYZ-000001-AAAAA"));
		assertEquals(0, DBManager.findDevices(ctx, new DeviceVO("u1", null)).size());
	}
}
