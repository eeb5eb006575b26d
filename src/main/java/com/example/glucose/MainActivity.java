package com.example.glucose;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
