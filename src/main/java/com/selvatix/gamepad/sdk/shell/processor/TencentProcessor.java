package com.selvatix.gamepad.sdk.shell.processor;

import com.selvatix.gamepad.sdk.shell.KyxShellActivity;
import com.selvatix.gamepad.sdk.shell.utils.Logger;

/**
 * 腾讯渠道
 * The add-in itself is initialised in KyxShellActivity.onCreate and its dialog closed in
 * StartProcessor; this step only keeps its place in the chain.
 */
public class TencentProcessor implements Processor {

	@Override
	public void process(KyxShellActivity activity) {
		Logger.i(Logger.TAG.SHELL_PROCESSOR, getClass().getSimpleName());
		activity.next();
	}
}
