package com.dangdang.ReaderHD.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.PersonalAddress;
import com.dangdang.ReaderHD.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The string checks of Utils as the address and login forms use them.
 */
@RunWith(RobolectricTestRunner.class)
public class InputStringChecksTest {

	@Test
	public void addressAndLoginInputChecks() {
		// Street address of the address form: ordinary addresses (with "#" and "-") pass; the
		// field separator and request-breaking characters fail with the illegal-character prompt;
		// a blank address fails without it
		BookPersonalAddressDetailFragment.CheckHandler check = new BookPersonalAddressDetailFragment(null).new CheckHandler();
		check.mDeliverStreetAddr = new EditText(RuntimeEnvironment.getApplication());
		check.mDeliverStreetAddr.setText("海淀区中关村大街27号 3#楼 1-101室");
		assertTrue(check.checkStreetAddr());
		assertEquals(-1, check.promptText);
		for (String bad : new String[] { "中关村大街27号,3楼", "A&B大厦" }) {
			check.mDeliverStreetAddr.setText(bad);
			assertFalse(bad, check.checkStreetAddr());
			assertEquals(bad, R.string.personal_addr_error_ille1, check.promptText);
		}
		check.promptText = -1;
		check.mDeliverStreetAddr.setText("   ");
		assertFalse(check.checkStreetAddr());
		assertEquals(-1, check.promptText);

		// A blank combined city counts as absent: the address text then uses the separate city and
		// area, and getOnlyCity keeps the stored one
		PersonalAddress addr = new PersonalAddress();
		addr.setShipMan("张三");
		addr.setProvince("北京");
		addr.setCity("  ");
		addr.setOnlyCity("北京市");
		addr.setOnlyArea("海淀区");
		addr.setAddrDetail("中关村大街27号");
		addr.setShipZip("100080");
		addr.setShipPhone("13812345678");
		addr.setShipTelePhone("");
		assertEquals("张三,北京,北京市,海淀区,中关村大街27号,100080,13812345678,", addr.toString());
		assertEquals("北京市", addr.getOnlyCity());
		addr.setCity("北京市,朝阳区");
		addr.setShipMb("13900000000");
		assertEquals("张三,北京,北京市,朝阳区,中关村大街27号,100080,13900000000", addr.toString());

		// Login/register: a digits-only user name is sent as a phone account, anything else as email
		assertTrue(Utils.isNumeric("13812345678"));
		assertFalse(Utils.isNumeric("reader@example.com"));
		assertFalse(Utils.isNumeric("138 1234"));
		assertFalse(Utils.isNumeric(""));
	}
}
