/*
 * Builds the game-picking screens: two grouped lists with sticky letter headers and a tap-to-jump
 * side index, plus a search page that filters games by name. ChooseGameList reads its groups from
 * MainViewModel.gameListWithTitle, ChooseNsGameList reads the top-level nsGameList state list, and
 * SearchGamePage reads model.gameList. All three ask the model to load data through
 * getGameList(os) when they enter composition. The search icon of ChooseGameList opens
 * SearchGamePage through a route carrying os and mac, and the search page goes back with
 * popBackStack. Each grouped list emits one header before each group's rows, and the side index
 * relies on that order to compute scroll positions.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.LocalNavController
import com.quatator.route.mode.GameData
import com.quatator.route.util.JumpTo
import java.util.Locale
import kotlinx.coroutines.launch

//选择游戏
val allGameList:MutableList<Pair<String,List<GameData>>> = mutableListOf()

/**
 * Shows the grouped game list for platform os; mac is only passed on to each row and to the search
 * route.
 */
@Composable
fun ChooseGameList(os:String,mac:String ) {
    val model = viewModel<MainViewModel>()
    val lazyState = rememberLazyListState()
    val navController = LocalNavController.current
    // The constant key makes the load run once each time the screen enters composition;
    // recompositions caused by the list filling in do not start it again.
    LaunchedEffect(true) {
        model.getGameList(os)
    }
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            AppBar(title = "选择游戏", actions = {
                Image(painter = painterResource(id = R.mipmap.ic_home_search), contentDescription = "",
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .size(16.dp)
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // The route puts os and mac in as path segments, matching the two
                            // parameters of SearchGamePage.
                            JumpTo("SearchGamePage/$os/$mac")
                        },
                    contentScale = ContentScale.Crop)
            })
            // weight(1f) gives the list the height left under the app bar, and the 40dp bottom
            // padding lets the last row scroll clear of the bottom edge.
            LazyColumn(modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp)
                .padding(), state = lazyState, contentPadding = PaddingValues(bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (model.gameListWithTitle.isNotEmpty()) {
                    // Iterates a copy taken with toList. The order emitted here, a header and then
                    // that group's rows, is what the side index's position formula assumes.
                    model.gameListWithTitle.toList().forEach { pair ->
                        stickyHeader {
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .height(28.dp)
                                .background(Color(0xFFF7F9FD))
                                .padding(horizontal = 16.dp),verticalAlignment = Alignment.CenterVertically){
                                // Header text is the group key upper-cased with the device's
                                // default locale.
                                Text(text = pair.first.uppercase(Locale.getDefault()), color = Color.Black)
                            }
                        }
                        // Each row gets its index within its own group and that group's whole
                        // list, not an index into the flattened list.
                        items(pair.second.size) {
                            ChooseGameListItem(it, pair.second, mac, navController)
                        }
                    }
                }

            }
        }
        // The side index is drawn over the list at the right edge of the Box, and only once at
        // least one group exists.
        if (model.gameListWithTitle.isNotEmpty()) {
            Column(modifier = Modifier
                .padding(end = 8.dp)
                .width(16.dp)
                .align(Alignment.CenterEnd)
                .background(Color.White, shape = CircleShape),
                horizontalAlignment = Alignment.CenterHorizontally) {
                val scope = rememberCoroutineScope()
                // Draws one letter per group, in the same order as the headers, so a letter's
                // index is also its group's index.
                model.gameListWithTitle.forEachIndexed { index, pair ->
                    Text(text = pair.first.uppercase(), modifier = Modifier
                        .fillMaxWidth()
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // list position of the group = items of the previous groups + one header per previous group
                            var position = 0
                            // Example: with group A of 3 games and group B of 2, tapping the third
                            // letter (index 2) gives position 3 + 2 = 5 and positionIndex 5 + 2 =
                            // 7. That is the third group's header, after header A, three A rows,
                            // header B and two B rows.
                            model.gameListWithTitle.take(index).forEach { group ->
                                position += group.second.size
                            }
                            val positionIndex = position + index

                            // scrollToItem suspends, so it runs in the composition-bound scope; it
                            // jumps to the item without animating.
                            scope.launch {
                                lazyState.scrollToItem(positionIndex)
                            }
                        }, color = Color.Black, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)

                }
            }

        }

    }
}

/**
 * A snapshot state list at top level: every composable that reads it recomposes when it changes,
 * and its contents are not tied to any one screen.
 */
val nsGameList = mutableStateListOf<Pair<String,List<GameData>>>()

/**
 * Uses the same grouped layout and side index as ChooseGameList, but its groups come from
 * nsGameList instead of the view model, os defaults to "switch", and there is no mac.
 */
@Composable
fun ChooseNsGameList(os: String = "switch" ) {
    val model = viewModel<MainViewModel>()
    val lazyState = rememberLazyListState()
    val navController = LocalNavController.current
    // The load still goes through the model even though this screen renders nsGameList.
    LaunchedEffect(true) {
        model.getGameList(os)
    }
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The search action comes from ChooseGameSlots rather than an inline icon.
            AppBar(title = "选择游戏", actions = ChooseGameSlots.chooseGameSearchAction)
            LazyColumn(modifier = Modifier
                .weight(1f)
                .background(Color.White)
                .padding(), state = lazyState, contentPadding = PaddingValues(bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Unlike ChooseGameList, there is no emptiness check and no toList copy; an empty
                // nsGameList simply emits no items.
                nsGameList.forEach { pair ->
                    stickyHeader {
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .height(28.dp)
                            .background(Color(0xFFF7F9FD))
                            .padding(horizontal = 16.dp),verticalAlignment = Alignment.CenterVertically){
                            Text(text = pair.first.uppercase(Locale.getDefault()), color = Color.Black)
                        }
                    }
                    items(pair.second.size) {
                        // The argument order differs from ChooseGameListItem: the group list comes
                        // first, then the index within the group.
                        ChooseNsGameListItem(pair.second, it, navController)
                    }
                }
            }
        }
        if (nsGameList.isNotEmpty()) {
            Column(modifier = Modifier
                .padding(end = 8.dp)
                .width(16.dp)
                .align(Alignment.CenterEnd)
                .background(Color.White, shape = CircleShape),
                horizontalAlignment = Alignment.CenterHorizontally) {
                val scope = rememberCoroutineScope()
                nsGameList.forEachIndexed { index, pair ->
                    Text(text = pair.first.uppercase(), modifier = Modifier
                        .fillMaxWidth()
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // list position of the group = items of the previous groups + one header per previous group
                            var position = 0
                            // Example: with groups of 4 rows and 1 row, tapping the third letter
                            // scrolls to 5 + 2 = 7, which is past header, four rows, header and
                            // one row.
                            nsGameList.take(index).forEach { group ->
                                position += group.second.size
                            }
                            val positionIndex = position + index

                            scope.launch {
                                lazyState.scrollToItem(positionIndex)
                            }
                        }, color = Color.Black, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)

                }
            }

        }

    }
}

/**
 * Search screen for the games of platform os. The query lives in local state, and results are
 * recomputed from model.gameList on every recomposition.
 */
@Composable
fun SearchGamePage(os: String,mac:String) {
    val model = viewModel<MainViewModel>()
    val navController = LocalNavController.current

    val keyboardController = LocalSoftwareKeyboardController.current
    val searchContent = remember {
        mutableStateOf("")
    }
    LaunchedEffect(true) {
        model.getGameList(os)
    }
    // Matching is a case-insensitive substring test on game_name, and an empty query yields no
    // results rather than the full list. For example, "ma" matches "Mario Kart" because both sides
    // are lower-cased first.
    var dataList = model.gameList.value.filter { game ->
        searchContent.value.isNotEmpty()&&game.game_name.lowercase().contains(searchContent.value.lowercase())
    }
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                // Pushes the search bar below the status bar.
                Spacer(Modifier
            .fillMaxWidth()
            .statusBarsPadding())
                Row(
                    modifier = Modifier
                        .padding(top = 10.dp, bottom = 16.dp)
                        .wrapContentHeight()
                        .fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {

                    Row(modifier = Modifier
                        .wrapContentWidth()
                        .height(36.dp)
                        .weight(1f)
                        .background(Color(0xfff5f5f5), RoundedCornerShape(50.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(painter = painterResource(id = R.mipmap.ic_home_search), contentDescription = "",
                            modifier = Modifier
                                .padding(start = 10.dp)
                                .size(16.dp),
                            contentScale = ContentScale.Crop)
                        // The field writes straight into searchContent, so each keystroke
                        // recomposes and re-filters dataList. The Search IME action only hides the
                        // keyboard, because the results already follow the text.
                        BasicTextField(value = searchContent.value, onValueChange = {
                            searchContent.value = it
                        },
                            modifier = Modifier
                                .padding(horizontal = 10.dp, vertical = 0.dp)
                                .weight(1f),
                            textStyle = TextStyle(Color(0xff333333),
                                fontSize = 12.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                keyboardController?.hide()
                            }),
                            singleLine = true, decorationBox = {
                                if (searchContent.value.isEmpty() || searchContent.value.isBlank()) {

                                    // The placeholder shows while the query is empty or only
                                    // whitespace. The decoration box must still call the inner
                                    // field afterwards, or the typed text would not be drawn.
                                    Text(text = "输入你想搜索的内容", color = Color(0xff737373), style = TextStyle(
                                        fontSize = 12.sp
                                    ))
                                }
                                it.invoke()
                            })
                        // The clear icon appears only while there is text; tapping it empties the
                        // query and with it the result list.
                        if (searchContent.value.length > 0) {
                            Image(painter = painterResource(id = R.mipmap.ic_search_clean), contentDescription = "",
                                modifier = Modifier
                                    .padding(end = 10.dp)
                                    .size(16.dp)
                                    .clickable(remember { MutableInteractionSource() }, null) {
                                        searchContent.value = ""
                                    },
                                contentScale = ContentScale.Crop)
                        }
                    }
                    Text(text = "取消", modifier = Modifier
                        .padding(start = 6.dp)
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // Cancel leaves the page by popping the back stack.
                            navController.popBackStack()
                        }, fontSize = 12.sp, style = TextStyle(Color(0xff737373)))
                }
        LazyColumn {
            // SearchGameItem builds a row renderer from the whole result list, os, mac and the nav
            // controller; it is then invoked with this item scope and the row index.
            itemsIndexed(dataList) { index, _ ->
                SearchGameItem(dataList, os, mac, navController).invoke(this, index)
            }
        }
    }

}
