/*
 * Lets the user choose a provider. The list shows the names of Provider.providers, and a tap
 * stores the chosen one as the current provider, which other screens read, and then opens home.
 */
package com.privobex.tv.fragments.providers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.privobex.tv.R
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.UserPreferences

/**
 * Lists the providers the app offers. Choosing one makes it the current provider and opens home.
 */
class ProvidersMobileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_providers_mobile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val providers = Provider.providers
        val list = view.findViewById<ListView>(R.id.lv_providers)
        // Names are mapped in the same order as providers, so a row's position indexes the
        // provider it shows.
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, providers.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            UserPreferences.currentProvider = providers[position]
            // The provider is stored before navigating, so home loads from the new choice.
            findNavController().navigate(R.id.home)
        }
    }
}
