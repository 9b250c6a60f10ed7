/*
 * Shows a search page: a header with a back control, query field and search and clear buttons,
 * then a results area that switches between a loading panel, an error, an empty message and a
 * poster grid. Query, results, loading flags, error and page number live in MutableState holders
 * that the top-level performSearch fills from a coroutine, and it copies each successful result
 * into DataCache. Page 1 comes from the field's search action, the Ara button or the field's key
 * handler. Later pages load on their own on phones and through a load-more button on TV. Tapping a
 * tile opens the player or the episode list.
 */
package com.bratenex.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.bratenex.data.DataCache
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.ui.theme.DeepBlack
import com.bratenex.ui.theme.TextWhite
import com.bratenex.utils.rememberIsTv
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onNavigateToPlayer: (String, String, Boolean, Map<String, String>, Boolean, String) -> Unit,
    onNavigateToEpisodes: (String, String, String) -> Unit
) {
    // Query and results start from DataCache, so coming back to this screen shows the last search
    // again. remember keeps these holders for as long as the screen stays composed.
    val searchQueryState = remember { mutableStateOf(DataCache.lastSearchQuery) }
    // The holder and the delegated var point to the same state. Reads here and writes from
    // performSearch's coroutine both go to one value, and either one triggers recomposition.
    var searchQuery by searchQueryState
    val moviesState = remember { mutableStateOf(DataCache.lastSearchResults) }
    var movies by moviesState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val isLoadingMoreState = remember { mutableStateOf(false) }
    var isLoadingMore by isLoadingMoreState
    // Page numbers start at 1, also when cached results are restored. The next page asked for is
    // always currentPage + 1.
    val currentPageState = remember { mutableStateOf(1) }
    var currentPage by currentPageState
    // Once this is true, no more pages are loaded. Only an empty page sets it, and only a new
    // page-1 search clears it.
    val isLastPageState = remember { mutableStateOf(false) }
    var isLastPage by isLastPageState

    val isTv = rememberIsTv()
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // The Unit key makes this run once per entry into composition. It runs after the first
    // composition is applied, so the focusRequester is already attached to the text field. On TV
    // this puts the D-pad focus straight into the query field.
    LaunchedEffect(Unit) {
        if (isTv) {
            focusRequester.requestFocus()
        }
    }

    // Passes the state holders themselves, not their current values. The top-level function can
    // then update this screen after the call returns, from inside the coroutine it launches.
    fun performSearch(page: Int = 1) {
        com.bratenex.ui.performSearch(
            keyboardController, scope, searchQueryState, isLoadingState, isLastPageState,
            isLoadingMoreState, errorState, moviesState, currentPageState, page
        )
    }

    Scaffold(
        containerColor = DeepBlack
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(DeepBlack)
        ) {
            // Custom Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (isTv) 28.dp else 16.dp, vertical = if (isTv) 16.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each header control keeps its own focus flag. The flag drives its highlight
                // colours, which is what shows focus for D-pad navigation.
                var isBackFocused by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .onFocusChanged { isBackFocused = it.isFocused }
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isBackFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.1f))
                        .border(if (isBackFocused) 2.dp else 0.dp, Color.White, RoundedCornerShape(8.dp))
                        .clickable { onBack() }
                        .padding(8.dp)
                ) {
                    Text(
                        text = "❮",
                        color = if (isBackFocused) Color.Black else TextWhite,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                Spacer(modifier = Modifier.width(12.dp))
                
                var isInputFocused by remember { mutableStateOf(false) }
                // The field takes three ways to search: the IME Search action, the Ara button and
                // the SearchKeyHandler on key events. Each gets the same state holders as
                // performSearch.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .onFocusChanged { isInputFocused = it.isFocused }
                        .border(if (isInputFocused) 3.dp else 0.dp, if (isInputFocused) Color(0xFFC5A059) else Color.Transparent, RoundedCornerShape(15.dp))
                        .onKeyEvent(SearchKeyHandler(
                            keyboardController, scope, searchQueryState, isLoadingState, isLastPageState,
                            isLoadingMoreState, errorState, moviesState, currentPageState
                        )),
                    textStyle = TextStyle(color = TextWhite, fontSize = 16.sp),
                    placeholder = { Text("Aramak istediğiniz filim yada dizi", color = Color.Gray) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { performSearch(1) }),
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFC5A059),
                        unfocusedBorderColor = Color(0xFFC5A059).copy(alpha = 0.33f)
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // When this button has focus, it swaps to a white fill with a gold border, so the
                // focused control stands out on TV.
                var isSearchButtonFocused by remember { mutableStateOf(false) }
                Button(
                    onClick = { performSearch(1) },
                    modifier = Modifier
                        .onFocusChanged { isSearchButtonFocused = it.isFocused }
                        .border(if (isSearchButtonFocused) 3.dp else 0.dp, if (isSearchButtonFocused) Color(0xFFC5A059) else Color.Transparent, RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (isSearchButtonFocused) Color.White else Color(0xFFC5A059)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                ) { Text("Ara", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

                Spacer(modifier = Modifier.width(6.dp))
                var isClearFocused by remember { mutableStateOf(false) }
                // Empties the query and the shown results, and the DataCache copies too, so the
                // cleared state also survives leaving and coming back.
                Button(
                    onClick = {
                        searchQuery = ""
                        movies = emptyList()
                        DataCache.lastSearchQuery = ""
                        DataCache.lastSearchResults = emptyList()
                    },
                    modifier = Modifier.onFocusChanged { isClearFocused = it.isFocused },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isClearFocused) Color.White else Color(0xFF1E293B),
                        contentColor = if (isClearFocused) Color.Black else Color(0xFFC5A059)
                    ),
                    border = BorderStroke(1.dp, Color(0xFFC5A059)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text("Temizle", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Results section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The order of these branches sets what the user sees. The loading panel wins over
                // an error, and an error wins over the results. A page-1 search therefore hides
                // the grid while it runs, but loading more pages does not.
                if (isLoading) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(if (isTv) 0.5f else 0.85f)
                            .clip(RoundedCornerShape(24.dp))
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color(0xFF1E293B).copy(alpha = 0.85f),
                                        Color(0xFF0F172A).copy(alpha = 0.95f)
                                    )
                                )
                            )
                            .border(
                                width = 1.5.dp,
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color(0xFFC5A059).copy(alpha = 0.5f),
                                        Color(0xFFF7E695),
                                        Color(0xFFC5A059).copy(alpha = 0.5f)
                                    )
                                ),
                                shape = RoundedCornerShape(24.dp)
                            )
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = Color(0xFFC5A059),
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        Text(
                            text = "Arama Yapılıyor...",
                            color = Color(0xFFF7E695),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        // The query is shown trimmed and cut to one line with an ellipsis. For
                        // example, typing "  dune  " shows "dune" in quotes.
                        if (searchQuery.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "\"${searchQuery.trim()}\"",
                                color = Color.White.copy(alpha = 0.7f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "Sunucu bağlantısı kuruluyor, lütfen bekleyin.",
                            color = Color.Gray,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                } else if (error != null) {
                    // error is set only when a page-1 search fails. A failed later page leaves the
                    // grid as it is.
                    Text(text = error ?: "", color = Color.Red, fontSize = 16.sp)
                } else if (movies.isEmpty()) {
                    // The same empty list gives two messages. With no query it asks the user to
                    // type, and with a query it says nothing was found.
                    Text(text = if (searchQuery.isEmpty()) "Aramak istediğiniz kelimeyi yazın." else "Sonuç bulunamadı.", color = Color(0xFF555555), fontSize = 16.sp)
                } else {
                    // TV fits as many 160dp columns as the width allows, while phones always use
                    // two columns. The mobile loading row further down spans exactly 2 to match
                    // that.
                    LazyVerticalGrid(
                        columns = if (isTv) GridCells.Adaptive(160.dp) else GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            horizontal = if (isTv) 28.dp else 16.dp,
                            vertical = if (isTv) 16.dp else 12.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 16.dp)
                    ) {
                        // The index is used only to spot the last tile, which is what triggers
                        // automatic paging on phones.
                        itemsIndexed(
                            items = movies
                        ) { index, movie ->
                            var isCardFocused by remember { mutableStateOf(false) }
                            // This Column's focus flag drives both the poster border and the
                            // button highlight, so the whole tile lights up as one unit.
                            Column(
                                modifier = Modifier
                                    .onFocusChanged { isCardFocused = it.isFocused },
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(0.67f)
                                ) {
                                    // The image URL is used as both the memory and the disk cache
                                    // key, so a poster already seen elsewhere under the same URL
                                    // can come from cache.
                                    AsyncImage(
                                        model = ImageRequest.Builder(LocalContext.current)
                                            .data(movie.image)
                                            .memoryCacheKey(movie.image)
                                            .diskCacheKey(movie.image)
                                            .build(),
                                        contentDescription = movie.title,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(12.dp))
                                            .border(
                                                width = if (isCardFocused) 3.dp else 1.dp,
                                                color = if (isCardFocused) Color(0xFFC5A059) else Color.Transparent,
                                                shape = RoundedCornerShape(12.dp)
                                            )
                                            .background(Color(0xFF1E293B)),
                                        contentScale = ContentScale.Crop
                                    )
                                    // linkler is parsed as a JSON array only to count its entries.
                                    // Any exception while parsing gives 0.
                                    val linkCount = try { org.json.JSONArray(movie.linkler).length() } catch(e:Exception) { 0 }
                                    // A tile with a playUrl is always labelled M3U8. Without one,
                                    // it shows the link count. For example, linkler of ["a","b"]
                                    // gives "2 LINKS", and a count of 0 falls back to M3U8.
                                    val qualityLabel = when {
                                        movie.playUrl != null -> "M3U8"
                                        movie.linkler != null && movie.linkler.isNotEmpty() && linkCount > 0 -> "$linkCount LINKS"
                                        else -> "M3U8"
                                    }
                                    // The badge sits in the top-right corner. The extra 10dp on
                                    // the right keeps it clear of the rounded poster edge.
                                    Box(
                                        modifier = Modifier
                                            .matchParentSize()
                                            .padding(4.dp, 4.dp, 10.dp, 4.dp),
                                        contentAlignment = Alignment.TopEnd
                                    ) {
                                        Card(
                                            colors = CardDefaults.cardColors(containerColor = if (isCardFocused) Color(0xFFF7E695) else Color(0xFFC5A059).copy(alpha = 0.85f)),
                                            shape = RoundedCornerShape(12.dp)
                                        ) { Text(text = qualityLabel, color = TextWhite, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
                                    }
                                    // The dubbing overlay is drawn only when dublajTurU has text.
                                    // It is added after the image and badge in the same Box, so it
                                    // is drawn on top of them.
                                    if (!movie.dublajTurU.isNullOrEmpty()) {
                                        // The icon is built inside the tile from three filled
                                        // paths in a 24 by 24 viewport. The first path is red and
                                        // the other two are white.
                                        val turkishFlag = ImageVector.Builder(
                                            name = "TurkishFlag",
                                            defaultWidth = 24.0.dp,
                                            defaultHeight = 24.0.dp,
                                            viewportWidth = 24.0f,
                                            viewportHeight = 24.0f
                                        ).apply {
                                            path(fill = SolidColor(Color(0xFFE30A17))) {
                                                moveTo(24.0f, 18.0f)
                                                curveTo(24.0f, 20.2091f, 22.2091f, 22.0f, 20.0f, 22.0f)
                                                horizontalLineTo(4.0f)
                                                curveTo(1.7909f, 22.0f, 0.0f, 20.2091f, 0.0f, 18.0f)
                                                verticalLineTo(6.0f)
                                                curveTo(0.0f, 3.7909f, 1.7909f, 2.0f, 4.0f, 2.0f)
                                                horizontalLineTo(20.0f)
                                                curveTo(22.2091f, 2.0f, 24.0f, 3.7909f, 24.0f, 6.0f)
                                                verticalLineTo(18.0f)
                                                close()
                                            }
                                            path(fill = SolidColor(Color.White)) {
                                                moveTo(12.0f, 7.0f)
                                                curveTo(9.2386f, 7.0f, 7.0f, 9.2386f, 7.0f, 12.0f)
                                                curveTo(7.0f, 14.7614f, 9.2386f, 17.0f, 12.0f, 17.0f)
                                                curveTo(13.6569f, 17.0f, 15.121f, 16.1387f, 16.0f, 14.8755f)
                                                horizontalLineTo(14.7216f)
                                                curveTo(13.9658f, 15.5028f, 13.0708f, 15.9431f, 12.0f, 15.9431f)
                                                curveTo(10.0122f, 15.9431f, 8.4f, 14.3309f, 8.4f, 12.343f)
                                                curveTo(8.4f, 10.3552f, 10.0122f, 8.743f, 12.0f, 8.743f)
                                                curveTo(13.0708f, 8.743f, 13.9658f, 9.1833f, 14.7216f, 9.8707f)
                                                horizontalLineTo(16.0f)
                                                curveTo(15.121f, 8.6075f, 13.6569f, 7.7461f, 12.0f, 7.7461f)
                                                verticalLineTo(7.0f)
                                                close()
                                            }
                                            path(fill = SolidColor(Color.White)) {
                                                moveTo(15.2911f, 10.4467f)
                                                lineTo(15.2922f, 10.4434f)
                                                lineTo(16.4911f, 11.5401f)
                                                lineTo(17.5652f, 10.4467f)
                                                horizontalLineTo(18.761f)
                                                lineTo(16.4837f, 12.5074f)
                                                lineTo(18.8f, 15.1766f)
                                                horizontalLineTo(17.564f)
                                                lineTo(16.4837f, 14.0787f)
                                                lineTo(15.364f, 15.1766f)
                                                horizontalLineTo(14.1201f)
                                                lineTo(16.4911f, 12.5074f)
                                                lineTo(14.2182f, 10.4467f)
                                                horizontalLineTo(15.2911f)
                                                close()
                                            }
                                        }.build()

                                        // The dubbing text is upper-cased for display. For
                                        // example, "türkçe dublaj" becomes "TÜRKÇE DUBLAJ".
                                        val headerText = movie.dublajTurU.uppercase()

                                        Column(
                                            modifier = Modifier
                                                .matchParentSize()
                                                .height(76.dp)
                                                .background(
                                                    brush = Brush.verticalGradient(
                                                        listOf(
                                                            Color(0xFF1E293B).copy(alpha = 0.98f),
                                                            Color(0xFF1E293B).copy(alpha = 0.92f)
                                                        )
                                                    )
                                                )
                                                .border(
                                                    width = 1.dp,
                                                    brush = Brush.linearGradient(
                                                        listOf(Color(0xFF4CAF50).copy(alpha = 0.85f), Color(0xFFC5A059).copy(alpha = 0.6f))
                                                    ),
                                                    shape = RectangleShape
                                                )
                                                .padding(6.dp)
                                        ) {
                                            // The header row scrolls sideways, and the Text under
                                            // it stays on one line, so long dubbing text can be
                                            // scrolled instead of wrapping.
                                            val textScrollState = rememberScrollState()
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .wrapContentHeight(Alignment.CenterVertically)
                                                    .horizontalScroll(textScrollState),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // Color.Unspecified turns off tinting, so the icon
                                                // keeps the red and white fills set in its paths.
                                                Icon(
                                                    imageVector = turkishFlag,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(16.dp),
                                                    tint = Color.Unspecified
                                                )
                                                Spacer(Modifier.width(6.dp))
                                                Text(
                                                    text = headerText,
                                                    color = Color(0xFF4CAF50),
                                                    fontSize = 10.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    maxLines = 1
                                                )
                                            }

                                            Spacer(Modifier.height(2.dp))

                                            // The description takes the space left below the
                                            // header and is cut to three lines. A null description
                                            // shows nothing.
                                            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                                                Text(
                                                    text = movie.description ?: "",
                                                    color = TextWhite.copy(alpha = 0.85f),
                                                    fontSize = 10.sp,
                                                    maxLines = 3,
                                                    overflow = TextOverflow.Ellipsis,
                                                    lineHeight = 10.sp
                                                )
                                            }
                                        }
                                    }
                                }

                                // featured decides both this label and the onClick branch:
                                // featured tiles go to the player and the others go to the episode
                                // list.
                                val label = if (movie.featured) "Filme Git" else "Diziye Git"

                                AccountBoxesCard(
                                    flag = null,
                                    label = label,
                                    isFocused = isCardFocused,
                                    onClick = {
                                        val fixedUrl = fixProtocolRelativeUrl(movie.playUrl)
                                        if (movie.featured) {
                                            // Example: "Inception 2010 Full İzle - Aksiyon - Dram"
                                            // loses "Full İzle" and is trimmed. It then splits on
                                            // a dash with spaces around it into "Inception 2010",
                                            // "Aksiyon" and "Dram". Every four-digit run is
                                            // removed from the first segment, giving the title
                                            // "Inception (Aksiyon, Dram)".
                                            var formattedTitle = movie.title.replace("Full İzle", "").trim()
                                            if (formattedTitle.contains(" - ", ignoreCase = true)) {
                                                // The regex allows any run of whitespace around the
                                                // dash. The double space left where "Full İzle" was
                                                // removed still splits cleanly.
                                                val segments = formattedTitle.split(Regex("\\s+-\\s+", RegexOption.IGNORE_CASE))
                                                if (segments.size >= 2) {
                                                    val mainMovie = segments[0].trim()
                                                    val yearRegex = Regex("(\\d{4})")
                                                    val mainMovieClean = mainMovie.replace(yearRegex, "").trim()
                                                    val categories = segments.drop(1)
                                                    val finalTitle = if (categories.isNotEmpty()) {
                                                        val catListStr = categories.joinToString(", ")
                                                        "$mainMovieClean ($catListStr)"
                                                    } else {
                                                        mainMovieClean
                                                    }
                                                    // The quality string sent to the player is
                                                    // BİLİNMİYOR when the movie has a playUrl and MULTI
                                                    // when it doesn't. It is set the same way in every
                                                    // player branch.
                                                    val qualityLabelNav = if (movie.playUrl != null) "BİLİNMİYOR" else "MULTI"
                                                    onNavigateToPlayer(fixedUrl, qualityLabelNav, true, NetworkModule.authHeaders, false, finalTitle)
                                                } else {
                                                    val qualityLabelNav = if (movie.playUrl != null) "BİLİNMİYOR" else "MULTI"
                                                    onNavigateToPlayer(fixedUrl, qualityLabelNav, true, NetworkModule.authHeaders, false, formattedTitle)
                                                }
                                            } else {
                                                val qualityLabelNav = if (movie.playUrl != null) "BİLİNMİYOR" else "MULTI"
                                                onNavigateToPlayer(fixedUrl, qualityLabelNav, true, NetworkModule.authHeaders, false, formattedTitle)
                                            }
                                        } else {
                                            // The episode list gets the URL with https added, the
                                            // poster URL (or an empty string) and the raw title,
                                            // without the title cleanup done for films.
                                            onNavigateToEpisodes(fixedUrl, movie.image ?: "", movie.title)
                                        }
                                    },
                                    modifier = Modifier.padding(top = 3.dp, bottom = 2.dp)
                                )
                                // The caption takes out "Full İzle" the same way as the player
                                // title but keeps the year and dash parts. "X 2010 Full İzle -
                                // Dram" shows as "X 2010  - Dram".
                                Text(text = movie.title.replace(Regex("(Full İzle)"), "").trim(), color = TextWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start, modifier = Modifier.padding(horizontal = 1.dp))
                            }

                            // Pagination for mobile search
                            if (index == movies.size - 1 && !isLastPage && !isTv) {
                                // Composing the last tile on a phone loads the next page. The
                                // currentPage key means the effect runs again only after a page
                                // has been stored. A page that adds only duplicates still advances
                                // currentPage, so paging goes on. A failed page leaves the key
                                // unchanged, so it isn't retried until this item is composed
                                // afresh.
                                LaunchedEffect(currentPage) { performSearch(currentPage + 1) }
                            }
                        }
                        // Load-more entry for TV search
                        if (isTv && !isLastPage && movies.isNotEmpty()) {
                            // maxLineSpan makes the load-more row take a full row, however many
                            // adaptive columns TV has.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // While a page is loading, the spinner takes the button's
                                    // place, so the same page can't be asked for twice from this
                                    // row.
                                    if (isLoadingMore) {
                                        CircularProgressIndicator(color = Color(0xFFC5A059), modifier = Modifier.size(32.dp))
                                    } else {
                                        Button(
                                            onClick = { performSearch(currentPage + 1) },
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC5A059))
                                        ) {
                                            Text("Daha Fazla Yükle", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                        // On phones there is no button, only a spinner row under the grid while
                        // the automatic next page loads.
                        if (isLoadingMore && !isTv) {
                            item(span = { GridItemSpan(2) }) {
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(color = Color(0xFFC5A059), modifier = Modifier.size(32.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

fun performSearch(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    movies: MutableState<List<Movie>>,
    currentPage: MutableState<Int>,
    page: Int = 1
) {
    // Delegating to the passed holders lets the body read and write them like local vars. Each
    // write goes to the caller's state.
    var searchQuery by searchQuery
    var isLoading by isLoading
    var isLastPage by isLastPage
    var isLoadingMore by isLoadingMore
    var error by error
    var movies by movies
    var currentPage by currentPage
    // A blank or whitespace-only query returns before any flag changes, so nothing is shown as
    // loading.
    if (searchQuery.trim().isEmpty()) return
    // Page 1 hides the keyboard, shows the full loading panel and resets the last-page flag for
    // the new query. Later pages set only isLoadingMore, so the grid stays on screen.
    if (page == 1) {
        keyboardController?.hide()
        isLoading = true
        isLastPage = false
    } else {
        isLoadingMore = true
    }
    error = null
    // The coroutine runs in the caller's scope. For SearchScreen that is rememberCoroutineScope,
    // which is cancelled when the screen leaves composition and ends any request still running.
    scope.launch {
        try {
            // The trimmed query is URI-encoded. For example, "star wars" goes into the query
            // parameter as "star%20wars". The timestamp parameter makes every request URL
            // different.
            val encoded = Uri.encode(searchQuery.trim())
            val url = "api.php?action=search&api_key=YOUR_API_KEY&query=$encoded&page=$page&_=${System.currentTimeMillis()}"
            val result = NetworkModule.apiService.getFromUrl(url)
            val newMovies = result.data ?: emptyList()
            // An empty or null data list marks the end of paging. It leaves movies and currentPage
            // unchanged.
            if (newMovies.isEmpty()) {
                isLastPage = true
            } else {
                if (page == 1) {
                    movies = newMovies
                } else {
                    // Later pages drop any movie whose playUrl is already in the list. With
                    // existing URLs {a, b} and a new page [b, c], only c is added. Repeats inside
                    // the new page itself are kept.
                    val existingUrls = movies.map { it.playUrl }.toSet()
                    val filteredNewMovies = newMovies.filter { it.playUrl !in existingUrls }
                    movies = movies + filteredNewMovies
                }
                // currentPage moves forward only when the page held items, including a page that
                // was all duplicates.
                currentPage = page
            }
            // The cache is updated after every successful request, including one that returned
            // nothing. The untrimmed query is stored, exactly as typed.
            DataCache.lastSearchQuery = searchQuery
            DataCache.lastSearchResults = movies
        } catch (e: Exception) {
            // Coroutine cancellation must propagate instead of being shown as an error
            if (e is CancellationException) throw e
            // Cancellation must reach the scope, not be shown as a search error. The name check
            // also rethrows any exception whose class name contains CancellationException, even
            // when it is not that type.
            if (e.javaClass.name.contains("CancellationException")) throw e
            // Only a page-1 failure shows an error, using the exception's message or a fixed
            // fallback. A failed later page is silent, and the list stays as it was.
            if (page == 1) error = e.localizedMessage ?: "Arama hatası"
        } finally {
            isLoading = false
            isLoadingMore = false
        }
    }
}

/**
 * A focusable labelled button. The caller owns the focus flag, so the highlight follows the card
 * it belongs to; flag, when given, is drawn before the label in its own colours.
 */
@Composable
fun AccountBoxesCard(
    flag: ImageVector?,
    label: String,
    isFocused: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The colours come from the focus flag passed in, not from this Row's own focus. The whole Row
    // is the click target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) Color(0xFFC5A059) else Color(0xFF1E293B))
            .border(1.dp, Color(0xFFC5A059), RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no flag, the label is centred on its own. With one, a 16dp icon and a 6dp gap come
        // before it.
        if (flag != null) {
            Icon(imageVector = flag, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(6.dp))
        }
        Text(text = label, color = if (isFocused) Color.Black else TextWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** A protocol-relative URL ("//host/path") gets https; any other URL is returned as it is. */
fun fixProtocolRelativeUrl(url: String): String = if (url.startsWith("//")) "https:$url" else url
