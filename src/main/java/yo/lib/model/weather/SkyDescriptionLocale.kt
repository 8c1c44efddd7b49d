/*
 * Translates English weather sky descriptions into the current locale and caches each result under
 * its input text. On its first call, get registers a listener that empties the cache whenever
 * LocaleStrings reports a locale change. On a cache miss it calls getImpl, which splits the text
 * on commas and passes each piece to getLocalToken. getLocalToken strips an intensity word, a
 * qualifier prefix, a trailing "In Vicinity" and a Showers or Drizzle ending, localizes each part
 * through LocaleStrings, and joins them back in the same order.
 */
package yo.lib.model.weather

import rs.lib.dates.LocaleStrings
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener

object SkyDescriptionLocale {

	/**
	 * Cache from each original description to its localized form; the locale-change listener
	 * empties it.
	 */
	private val ourTextToLocalMap = HashMap<String?, String?>()

	/**
	 * Intensity words are stripped before prefixMap, so "Heavy Freezing Rain" yields Heavy as
	 * prefix0, Freezing as prefix and "Rain" as the core.
	 */
	private val prefix0Map: Map<String, String> by lazy {
		val map = HashMap<String, String>()
		map.put("Light", "Light")
		map.put("Heavy", "Heavy")
		map
	}

	private val prefixMap: Map<String, String> by lazy {
		val map = HashMap<String, String>()
		map.put("Shallow", "Shallow")
		map.put("Partial", "Partial")
		map.put("Patches", "Patches")
		map.put("Freezing", "Freezing")
		map.put("Blowing", "Blowing")
		map.put("Low Drifting", "Low Drifting")
		map
	}

	/**
	 * Values are localization keys, so a trailing "Showers" is localized with the singular
	 * "Shower" key.
	 */
	private val postfixMap: Map<String, String> by lazy {
		val postfixMap = HashMap<String, String>()
		postfixMap["Showers"] = "Shower"
		postfixMap["Drizzle"] = "Drizzle"
		postfixMap
	}

	/**
	 * Maps the core phenomenon left after stripping to a localization key; several spellings share
	 * one key, such as "Overcast" and "Cloudy".
	 */
	private val phenomMap: Map<String, String> by lazy {
		val phenomMap = HashMap<String, String>()
		phenomMap["Clear"] = "Clear"
		phenomMap["Fair"] = "Fair"
		phenomMap["Cloudy"] = "Cloudy"
		phenomMap["Overcast"] = "Cloudy"
		phenomMap["Rain"] = "Rain"
		phenomMap["Sleet"] = "Sleet"
		phenomMap["Snow"] = "Snow"
		phenomMap["Showers"] = "Shower"
		phenomMap["Hail"] = "Hail"
		phenomMap["Thunderstorm"] = "Thunderstorm"
		phenomMap["Fog"] = "Fog"
		phenomMap["Mist"] = "Mist"
		phenomMap["Smoke"] = "Smoke"
		phenomMap["Sand"] = "Sand"
		phenomMap["Haze"] = "Haze"
		phenomMap["Spray"] = "Spray"
		phenomMap["Drizzle"] = "Drizzle"

		phenomMap["Snow And Thunder"] = "Snow And Thunder"
		phenomMap["Thunderstorm Rain"] = "Rain And Thunder"
		phenomMap["Thunderstorms and Rain"] = "Rain And Thunder"
		phenomMap["Sleet Showers"] = "Sleet Showers"
		phenomMap["Snow Showers"] = "Snow Showers"
		phenomMap["Partly Cloudy"] = "Partly Cloudy"
		phenomMap["Mostly Cloudy"] = "Mostly Cloudy"
		phenomMap["Showers With Thunder"] = "Shower With Thunder"

		phenomMap["Rain And Thunder"] = "Rain And Thunder"
		phenomMap["Snow Grains"] = "Snow Grains"
		phenomMap["Ice Crystals"] = "Ice Crystals"
		phenomMap["Ice Pellets"] = "Ice Pellets"
		phenomMap["Small Hail"] = "Small Hail"
		phenomMap["Unknown Precipitation"] = "Unknown Precipitation"
		phenomMap["Volkanic Ash"] = "Volkanic Ash"
		phenomMap["Widespread Dust Haze"] = "Widespread Dust Haze"
		phenomMap["Well Developed Dust / Sand Whirls"] = "Sand Whirls"
		phenomMap["Scattered Clouds"] = "Scattered Clouds"
		phenomMap
	}
	/**
	 * The same text serves both as the suffix to match and as the localization key.
	 */
	private var ourLastDescriptorKey = "In Vicinity"
	private var ourLastDescriptor = "In Vicinity"
	private var onLocaleChange: EventListener<Event>? = null

	@JvmStatic
	operator fun get(text: String): String? {
		// The listener is registered only once, and the stored reference is what guards against
		// registering it again.
		if (onLocaleChange == null) {
			// Cached translations become stale when the locale changes
			val listener = object : EventListener<Event> {
				override fun onEvent(event: Event) {
					ourTextToLocalMap.clear()
				}
			}
			LocaleStrings.localeChange.add(listener)
			onLocaleChange = listener
		}
		// getImpl returns non-null for any non-null text, so each distinct input is translated
		// once per locale.
		var result: String? = ourTextToLocalMap[text]
		if (result == null) {
			result = getImpl(text)
			ourTextToLocalMap[text] = result
		}
		return result
	}

	private fun getImpl(s: String?): String? {
		if (s == null) {
			return s
		}
		val tokens = s.split(",").toTypedArray()
		var localTokens = ""
		for (i in tokens.indices) {
			val token = getLocalToken(tokens[i])
			// The separator is added only after some output exists, so a first token that
			// localizes to an empty string leaves no leading comma.
			if ("" != localTokens) {
				localTokens += ", "
			}
			localTokens += token
		}
		return localTokens
	}

	// Splits off known prefixes, the trailing descriptor and a postfix, localizing each part separately
	private fun getLocalToken(s: String): String {
		// Trims every character at or below a space, which includes control characters.
		var t: String = s.trim { it <= ' ' }
		var tokenPrefix0: String? = null
		var tokenPrefix: String? = null
		var phenomenon: String? = null
		var tokenPostfix: String? = null
		for (key in prefix0Map.keys) {
			if (t.indexOf(key) == 0) {
				tokenPrefix0 = LocaleStrings.localize(prefix0Map[key] as String) ?: key
				t = t.substring(key.length).trim { it <= ' ' }
				break
			}
		}
		for (key in prefixMap.keys) {
			if (t.indexOf(key) == 0) {
				tokenPrefix = LocaleStrings.localize(prefixMap[key] as String) ?: key
				t = t.substring(key.length).trim { it <= ' ' }
				break
			}
		}
		val lastIndex = t.lastIndexOf(ourLastDescriptor)
		// Matches only when the descriptor ends the text, that is, when its last occurrence starts
		// at the length minus the descriptor's length.
		if (lastIndex.toFloat() == t.length.toFloat() - ourLastDescriptor.length && lastIndex != -1) {
			tokenPostfix = LocaleStrings.localize(ourLastDescriptorKey)
			t = t.substring(0, lastIndex).trim { it <= ' ' }
		}
		// "Snow Showers" is kept whole so that phenomMap translates it as one phrase.
		if (t != "Snow Showers") {
			for (key in postfixMap.keys) {
				val i = t.lastIndexOf(key)
				if (i.toFloat() == t.length.toFloat() - key.length && i != -1) {
					// A token that is just "Showers" or "Drizzle" is left for phenomMap instead of
					// becoming an empty core with a postfix.
					if (i == 0) {
						continue
					}
					phenomenon = LocaleStrings.localize(postfixMap[key] as String)
					t = t.substring(0, i).trim { it <= ' ' }
					break
				}
			}
		}
		// A core not found in phenomMap, or whose key localizes to null, keeps its English text.
		val localToken = phenomMap[t]?.let { LocaleStrings.localize(it) }
		if (localToken != null) {
			t = localToken
		}
		// Example: "Light Rain Showers In Vicinity" gives prefix0 Light, postfix "In Vicinity",
		// phenomenon Shower and core Rain, which are assembled as localized "Light Rain Shower In
		// Vicinity".
		var result = ""
		if (tokenPrefix0 != null) {
			result += tokenPrefix0 + " "
		}
		if (tokenPrefix != null) {
			result += tokenPrefix + " "
		}
		result += t
		if (phenomenon != null) {
			result += " " + phenomenon
		}
		if (tokenPostfix != null) {
			result += " " + tokenPostfix
		}
		return result
	}
}
