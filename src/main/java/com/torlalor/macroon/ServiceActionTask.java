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
				RoonExtService service = this.service;
				if (service.socketClient != null) {
					service.socketClient.flush();
				}
				// Cleared after the flush, so both fields are null once this task has run.
				service.commandHandler = null;
				service.commandTask = null;
				return;
			case 1:
				RoonExtService service2 = this.service;
				// Cleared before the lookup, so it is false even when no output or volume is
				// found.
				service2.volumeDirty = false;
				RoonObj.Output findOutput = service2.findOutput(service2.currentZone, service2.outputId);
				if (findOutput != null) {
					RoonObj.Volume volume = findOutput.volume;
					if (volume != null) {
						DebugLog.log("RoonExtService", "set volume -> " + volume.value);
						if (service2.volumeProvider != null && service2.volumeAbsolute && volume.step > 0.0d) {
							// The offset from the minimum, in whole steps, e.g. min -80, value -30
							// and step 0.5 gives 100. The step > 0 check avoids dividing by zero.
							service2.volumeProvider.setCurrentVolume((int) ((volume.value - volume.min) / volume.step));
						}
						MainActivity mainActivity = MainActivity.instance;
						if (mainActivity != null) {
							mainActivity.setVolume(findOutput.volume);
						}
						// The volume message is shown only while an override title is set.
						if (service2.overrideTitle != null) {
							service2.showMessage(String.valueOf(volume.value), "Volume");
						}
					}
				}
				service2.volumeTask = null;
				service2.volumeHandler = null;
				return;
			case 2:
				RoonExtService service3 = this.service;
				// Clears the override and rebuilds the notification only when one is set.
				if (service3.overrideTitle != null) {
					service3.overrideTitle = null;
					service3.overrideText = null;
					service3.buildNotification();
				}
				return;
			case 3:
				RoonExtService service4 = this.service;
				DebugLog.log("RoonExtService", "reconnecting...");
				(service4.socketClient = new RoonWebSocketThread(service4, service4, service4.testConnection)).start();
				return;
			default:
				RoonExtService service5 = this.service;
				service5.onZonesChanged();
				// Cleared after the zones are handled, so both fields are null once this task has
				// run.
				service5.pollHandler = null;
				service5.pollTask = null;
				return;
		}
	}
}
