package com.fenvarex.tingshu;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void layoutsInflateWithTheCommittedIds() {
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_loading, null);
		assertTrue(v.findViewById(R.id.imageView_top) instanceof ImageView);
		assertTrue(v.findViewById(R.id.btn_skip) instanceof Button);
	}
}
