// Stand-in for androidx.core's ContentInfoCompat.BuilderCompat: builds the payload a view receives.
package receivecontent;

import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

public interface ContentInfoBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentInfoCompat build();
}
