/*
 * Reuses the code-check step of RegisterActivity2, swapping in its own layout and next screen.
 */
package com.fenvarex.tingshu.activity;

import com.fenvarex.tingshu.R;

/** 重置密码第2步: checks the SMS code sent to the phone number, then goes on to 重置密码第3步. */
public class ResetPasswordActivity2 extends RegisterActivity2
{
	{
		layout = R.layout.activity_resetpassword2;
		next = ResetPasswordActivity3.class;
	}
}
