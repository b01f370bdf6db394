/*
 * Binds the layout's grid to an AppAdapter and feeds it HomeViewModel's state, with the same
 * loading overlay and error toast as the phone screen.
 */
package com.privobex.tv.fragments.home

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.databinding.FragmentHomeTvBinding
import kotlinx.coroutines.launch

/** The home screen on TV: the rows of the phone's home, in a vertical grid. */
class HomeTvFragment : Fragment(R.layout.fragment_home_tv) {

    private val viewModel by viewModels<HomeViewModel> {
        // Each fragment gets its own ViewModel, and this factory runs only on the first request
        // for it.
        viewModelFactory { initializer { HomeViewModel(AppDatabase.setup(requireContext()), requireContext().resources) } }
    }
    val appAdapter = AppAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bound per view and captured by the coroutine below, which stops with the view's
        // lifecycle, so no field or onDestroyView cleanup is needed.
        val binding = FragmentHomeTvBinding.bind(view)
        binding.vgvHome.adapter = appAdapter
        viewLifecycleOwner.lifecycleScope.launch {
            // Collecting pauses whenever the view drops below STARTED and resumes from the latest
            // state.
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
}
