/*
 * Holds one Region and derives its label and its button text from it; both update for their
 * observers whenever _region changes.
 */
package net.telvofen.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import net.telvofen.android.network.dto.Region

class RegionViewModel : ViewModel() {

    val _region = MutableLiveData<Region>()

    val text: LiveData<String> = Transformations.map(_region) { it.name }

    val buttonText: LiveData<String> = Transformations.map(_region) { "Plug into ${it.name}" }
}
