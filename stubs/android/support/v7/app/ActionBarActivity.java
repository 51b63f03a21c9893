// Stand-in for the Android support library's ActionBarActivity (android.support.v7.app).
package android.support.v7.app;

/**
 * The older name of {@link AppCompatActivity}.
 */
public class ActionBarActivity extends AppCompatActivity {
}
