/*
 * Renders HomeViewModel's state as a vertical list of category rows, toggling the loading overlay
 * and showing errors as a toast. The view binding lives only between onCreateView and
 * onDestroyView. The ViewModel and the adapter outlive any one view.
 */
package com.privobex.tv.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.databinding.FragmentHomeMobileBinding
import com.privobex.tv.utils.showBannerAd
import kotlinx.coroutines.launch

/** The home screen on phones: one row per category, with the banner at the bottom. */
class HomeMobileFragment : Fragment() {

    private var _binding: FragmentHomeMobileBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)
    private val viewModel by viewModels<HomeViewModel> {
        // The factory runs only when the ViewModel is first created. Later views get the same
        // instance, with its home already loaded.
        viewModelFactory { initializer { HomeViewModel(AppDatabase.setup(requireContext()), requireContext().resources) } }
    }
    val appAdapter = AppAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeMobileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvHome.layoutManager = LinearLayoutManager(requireContext())
        binding.rvHome.adapter = appAdapter
        showBannerAd(binding.bannerContainer)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. The home load lives in the
            // ViewModel, so restarting re-combines the flows without fetching the home again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    binding.isLoading.root.isVisible = state is HomeViewModel.State.Loading
                    when (state) {
                        HomeViewModel.State.Loading -> {}
                        is HomeViewModel.State.SuccessLoading -> appAdapter.submitList(state.categories)
                        is HomeViewModel.State.FailedLoading ->
                            Toast.makeText(requireContext(), state.error.message.orEmpty(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the view tree, since the fragment lives on in the back stack
        // after its view is destroyed.
        _binding = null
    }
}
