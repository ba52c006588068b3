/*
 * Runs one of five deferred service actions chosen by an integer code. Code 0 flushes the socket
 * client. Code 1 passes the current output's volume to the volume provider, the activity and the
 * overlay message. Code 2 drops an overridden notification title. Code 3 starts a new websocket
 * thread. Any other code handles changed zones. Codes 0, 1 and the default clear their matching
 * handler and task fields when done.
 */
package com.torlalor.macroon;

public final class ServiceActionTask implements Runnable {
	public final int action;
	public final RoonExtService service;
	public ServiceActionTask(final RoonExtService service, final int action) {
		this.action = action;
		this.service = service;
	}
	@Override
	public void run() {
		switch (action) {
			case 0:
				if (service.socketClient != null) {
					service.socketClient.flush();
				}
				service.commandHandler = null;
				service.commandTask = null;
				return;
			case 1:
				service.volumeDirty = false;
				RoonObj.Output output = service.findOutput(service.currentZone, service.outputId);
				if (output != null) {
					RoonObj.Volume volume = output.volume;
					if (volume != null) {
						DebugLog.log("RoonExtService", "set volume -> " + volume.value);
						if (service.volumeProvider != null && service.volumeAbsolute && volume.step > 0.0d) {
							// Converts the volume to steps above the minimum. For example, min 0,
							// step 0.5 and value 20 give 40. The step > 0 check prevents dividing
							// by zero.
							service.volumeProvider.setCurrentVolume((int) ((volume.value - volume.min) / volume.step));
						}
						MainActivity mainActivity = MainActivity.instance;
						if (mainActivity != null) {
							mainActivity.setVolume(output.volume);
						}
						if (service.overrideTitle != null) {
							service.showMessage(String.valueOf(volume.value), "Volume");
						}
					}
				}
				service.volumeTask = null;
				service.volumeHandler = null;
				return;
			case 2:
				if (service.overrideTitle != null) {
					service.overrideTitle = null;
					service.overrideText = null;
					// The notification is rebuilt only when an override was actually showing.
					service.buildNotification();
				}
				return;
			case 3:
				DebugLog.log("RoonExtService", "reconnecting...");
				(service.socketClient = new RoonWebSocketThread(service, service, service.testConnection)).start();
				return;
			default:
				service.onZonesChanged();
				service.pollHandler = null;
				service.pollTask = null;
				return;
		}
	}
}
