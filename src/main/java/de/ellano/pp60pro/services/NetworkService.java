package de.ellano.pp60pro.services;

import android.content.Context;

import java.io.File;

public class NetworkService {

	public static void uploadcurrentCLD(Context context, File file, String line) {
	}
}
