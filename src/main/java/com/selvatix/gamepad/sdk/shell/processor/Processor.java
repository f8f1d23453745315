package com.selvatix.gamepad.sdk.shell.processor;

import com.selvatix.gamepad.sdk.shell.KyxShellActivity;

/**
 * One step of the start-up chain. Each step hands on with activity.next() when it is done.
 */
public interface Processor {
	void process(KyxShellActivity activity);
}
